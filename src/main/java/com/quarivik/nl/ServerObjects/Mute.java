/*
 * Holds a key and a message, where the message can be replaced after construction through
 * setMessage.
 */
package com.quarivik.nl.ServerObjects;

public class Mute {

	String key, msg;
	
	public Mute(String usr, String amsg) {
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
