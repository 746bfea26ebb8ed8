package com.quarivik.nl.ServerObjects;

public class Kick {
	
	String key;
	String msg;
	
	/**
	 * When someone is kicked using /kick, this object is sent to the sendPlug.
	 * You'll be able to get the username, and the message of the kick.
	 * 
	 */

	public Kick(String usr, String msg) {
		// key is the kicked username. There is no setter, so the message is fixed at construction.
		this.key = usr;
		this.msg = msg;
	}	
	
    public String getKey() {
    	return this.key;
    }
    
    public String getMessage() {
    	return this.msg;
    }
    
}
