package com.quarivik.nl.ServerObjects;

public class FlushUser {

	String key, msg;
	
	/**
	 * When a user left the room he was, this object is sent to the sendPlug.
	 * You'll be able to retrieve the username who left and the message of the flush.
	 * 
	 */

	public FlushUser(String usr, String theMsg) {
		// key is the username that left, and msg is the reason, as passed by Room.removeUser.
		this.msg = theMsg;
		this.key = usr;
	}		
	
    public String getKey() {
    	return this.key;
    }		
	
    public String getMessage() {
    	return this.msg;
    }
    
}
