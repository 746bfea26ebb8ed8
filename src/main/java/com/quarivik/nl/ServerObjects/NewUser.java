package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.User;

/**
 * When a user joins the room, through this object will people in sendplug notify that way.
 * WARNING: One object per new user
 * 
 */

public class NewUser {

	String type;
	User usr;
	
	public NewUser(User tusr, String theType) {
		this.usr = tusr;
		this.type = theType;
	}
	
	/**
	 * Reads the key from the User, so usr must not be null.
	 */
	public String getKey() {
		return usr.getKey();
	}

	public String getType() {
		return this.type;
	}
	
    public User getUser() {
    	return this.usr;
    }		
}
