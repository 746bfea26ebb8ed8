package com.quarivik.nl.ServerObjects;

public class Ban {

	String key, msg;
	
	/**
	 * When someone is banned, this object is sent to the sendPlug.
	 * You'll be able to get the banned user (username) and the message.
	 * 
	 */
	
	public Ban(String usr, String amsg) {
		// key holds the banned username. The message can be replaced later through setMessage.
		this.key = usr;
		this.msg = amsg;
	}
	
    public String getKey() {
    	return this.key;
    }		
	
    public String getMessage() {
    	return this.msg;
    }
    
    public void setMessage(String msga) {
    	this.msg = msga;
    }
	
}
