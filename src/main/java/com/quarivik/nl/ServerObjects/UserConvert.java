/*
 * Carries a key, password and method fixed at construction, plus a User that starts null and can
 * be attached later.
 */
package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.User;

/**
 * This object is sent to the receiverplug for conversion.
 * 
 * 
 */

public class UserConvert {

	String key, password, method;
	User user = null;

	public UserConvert(
			String theKey, 
			String thePassword, 
			String theMethod
	) {
		this.key = theKey;
		this.password = thePassword;
		this.method = theMethod;		
	}
	
    public String getKey() {
    	return this.key;
    }
    
    public String getPassword() {
    	return this.password;
    }
    
    public String getMethod() {
    	return this.method;
    }
    
    /**
     * False until setUser gets a non-null User; setting null makes it false again.
     */
    public boolean hasUser() {
    	if (this.user != null) {return true;}
    	return false;
    }
    
    public void setUser(User theUser) {
    	this.user = theUser;
    }
    
    public User getUser() {
    	return this.user;
    }    
}
