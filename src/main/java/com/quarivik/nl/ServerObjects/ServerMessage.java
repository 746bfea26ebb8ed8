/*
 * Wraps one message string, set at construction and read back through message().
 */
package com.quarivik.nl.ServerObjects;

public class ServerMessage {

	String message;
	
	public ServerMessage(String msg) {
		this.message = msg;
	}		
	
	public String message() {
		return message;
	}	
}
