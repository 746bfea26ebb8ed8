package com.quarivik.nl.ServerObjects;

/**
 * Every text that’s from room,user and so on is sent as ‘Message’ for the converter. 
 * ALWAYS use for regular messages.
 * 
 */

public class Message {
	
	String receiver, sender;
	/**
	 * setMessage replaces only message. oldMessage keeps what the constructor got, so both
	 * versions stay available.
	 */
	Lines message, oldMessage; 
	
	public Message (
			String theReceiver, 
			String theSender, 
			Lines theMessage,
			Lines theOldMessage
	) {
			this.receiver = theReceiver;
			this.sender = theSender;
			this.message = theMessage;
			this.oldMessage = theOldMessage;
	}
	
    public String getReceiver() {
    	return this.receiver;
    }
    
    public String getSender() {
    	return this.sender;
    }
    
    public Lines getMessage() {
    	return this.message;
    }
    
    public Lines getOldMessage() {
    	return this.oldMessage;
    }    
    
    public void setMessage(Lines newmessage) {
    	this.message = newmessage;
    }    
    
}
