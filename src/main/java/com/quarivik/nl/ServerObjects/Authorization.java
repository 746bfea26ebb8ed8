package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.User;

/**
 * When user got connected, FlashChatServer sends this object to the receiverplug to verify.
 * You'll be able to get the user object with username equals key, and the method.
 * 
 */
 
public class Authorization {

	String method, room;
	User user;
		
	public Authorization(User theUser, String theMethod) {
		// Room starts as an empty string, not null, so hasRoom can call length() before any
		// setRoom.
		this.room = "";
		this.user = theUser;
		this.method = theMethod;
	}
	
    public User getUser() {
    	return this.user;
    }		
	
    public String getMethod() {
    	return this.method;
    }
    
    public String getRoom() {
    	return this.room;
    }
    
    public void setRoom(String roomName) {
    	this.room = roomName;
    }		
    
    /**
     * True only when a non-empty room name has been set.
     */
    public boolean hasRoom() {
    	if (this.room.length() > 0) {return true;}
    	return false;    	
    }
    
}
