/*
 * Carries a receiver, a sender, an int nr and a Lines body, all set in the constructor with no
 * setters.
 */
package com.quarivik.nl.ServerObjects;

public class OperatorMessage {
    
	String receiver, sender;
	int nr; 	
	Lines message; 
	
	public OperatorMessage (String theReceiver, String theSender, int theNr, Lines theMessage) {
			this.receiver = theReceiver;
			this.sender = theSender;
			this.nr = theNr;
			this.message = theMessage;
	}
	
    public String getReceiver() {
    	return this.receiver;
    }
    
    public String getSender() {
    	return this.sender;
    }
    
    /**
     * Returns the stored Lines itself, so edits to it change this message.
     */
    public Lines getMessage() {
    	return this.message;
    }
    
    public int getNr() {
    	return this.nr;
    }    

}
