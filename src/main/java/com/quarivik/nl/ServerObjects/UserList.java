package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.User;

import java.util.LinkedList;

/**
 * With this object you get an userlist that joined a room. 
 * It's a listof UserlistItems.
 * 
 */
 
public class UserList {

	LinkedList lines = new LinkedList();
	
	/**
	 * Items keep insertion order. There is no duplicate check, so the same user can be listed
	 * twice.
	 */
	public void addUser(User line, String type) {
		UserlistItem uli = new UserlistItem(line, type);
		lines.add(uli);
	}	
	
    public UserlistItem getUserlistItem(int index) {
    	return (UserlistItem)lines.get(index);
    }	
    
	/**
	 * Items after the removed one move down one index.
	 */
	public void removeUser(int index) {
		this.lines.remove(index);
	}	
    
	public int getUserCount() {
		return lines.size();
	}	
	
	public void clear() {
		lines = new LinkedList();
	}
 
}
