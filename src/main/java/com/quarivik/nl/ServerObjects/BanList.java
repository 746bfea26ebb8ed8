package com.quarivik.nl.ServerObjects;

import java.util.Map;

/**
 * When a user wants to get the banlist, this object is sent to the sendplug.
 *
 */

public class BanList {

	String receiver;	
	Map activeBans = null;
	
	public BanList(String theReceiver, Map theActiveBans) {
		this.receiver = theReceiver;
		this.activeBans = theActiveBans; 
	}	

    public String getReceiver() {
    	return this.receiver;
    }	
    
	/**
	 * Returns the same map given to the constructor, so changes made through either reference show
	 * in both.
	 */
	public Map getActiveBans() {
		return this.activeBans; 
	}	
    
}
