/*
 * Holds a key, an operator string and two Long values, type and time, all fixed at construction
 * and read through getters.
 */
package com.quarivik.nl.ServerObjects;

public class Status {
	
	String key;
	String operator;
	Long type;
	Long time;
	
	public Status(String theKey, String theOperator, Long theType, Long theTime) {
		this.key = theKey;
		this.operator = theOperator;
		this.type = theType;
		this.time = theTime;
	}
	
	public String getOperator() {
		return operator;
	}

	public String getKey() {
		return key;
	}
	
	public Long getType() {
		return type;	
	}

	public Long getTime() {
		return time;
	}
		
}
