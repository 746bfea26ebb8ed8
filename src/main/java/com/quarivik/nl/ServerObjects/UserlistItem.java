/*
 * Pairs a User with a type string for one userlist entry; getKey reads the key from the held User.
 */
package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.User;

/**
 * This is an item of the userlist
 * 
 */

public class UserlistItem {

	private User usr;
	String type;
	
	public UserlistItem(User theusr, String thetype) {
		this.usr = theusr;
		this.type = thetype;
	}
	
	public User getUser() {
		return this.usr;
	}

	public String getKey() {
		return this.usr.getKey();
	}
	
	public String getType() {
		return this.type;
	}	
	
	
}
