/*
 * Records a key and IP along with the time the object was created, so callers can ask its age in
 * seconds.
 */
package com.quarivik.nl.ServerObjects;

public class FloodControlUser {
	
	String key, ip;
	long time;

	public FloodControlUser(String aKey, String theIp) {
		this.key = aKey;
		this.ip = theIp;
		this.time = System.currentTimeMillis();
	}
		
    public String getKey() {
    	return this.key;
    }

    public String getIp() {
    	return this.ip;
    }
    
    public int getAgeInSeconds() {
    	long now = System.currentTimeMillis();
    	
    	// Integer division truncates, so 2999 ms elapsed reports 2 seconds.
    	return (int) ((now - time) / 1000);
    }
	
}
