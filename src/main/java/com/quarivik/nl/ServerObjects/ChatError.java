package com.quarivik.nl.ServerObjects;

/**
 * If something goes wrong, this object is sent to the sendplug.
 * You'll only be able to get the error number.
 * 
 */

public class ChatError {

	/**
	 * Only the error number is kept. Its meaning comes from the code that creates the ChatError.
	 */
	int error;
	
	public ChatError (int err) {
		this.error = err;
	}
	
    public int getError() {
    	return this.error;
    }

}
