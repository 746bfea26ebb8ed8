package com.quarivik.nl.ServerObjects;

import java.util.HashMap;
import java.util.Map;

public class Request {
	
	private Map propertys = new HashMap();
	
	/**
	 * Returns the value of the propertyname, or null if it's not
	 * 	a regular propertyname
	 * 
	 * @param theName
	 * @return
	 */
	public String getProperty(String theName) {
		// Gives null both for a missing name and for a name stored with a null value. hasProperty
		// tells the two apart.
		return (String)propertys.get(theName);
	}
	
	/**
	 * Sets the propertyvalue
	 * 
	 * @param theName
	 * @param theValue
	 */
	public void setProperty(String theName, String theValue) {
		propertys.put(theName, theValue);
	}
	
	/**
	 * Returns true if the propertyname is a regular propertyname
	 * 
	 * @param theName
	 * @return
	 */
	public boolean hasProperty(String theName) {
		return propertys.containsKey(theName);
	}
	
}
