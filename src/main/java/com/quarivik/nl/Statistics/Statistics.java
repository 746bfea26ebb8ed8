/*
 * Holds one server's counters: bytes in and out, public and private messages sent, users and
 * operators. They are plain ints, and each setter replaces the stored value rather than adding to
 * it. StatisticsMonitor reads them through the getters and combines them into one database row per
 * port.
 */
package com.quarivik.nl.Statistics;

public class Statistics {
	private int totalBytesIn = 0;
	private int totalBytesOut = 0;
	private int messageOut = 0;
	private int privateMessageOut = 0;
	private int totalUsers = 0;
	private int totalOperators = 0;
	
	public void setTotalBytesIn(int bytes) {
		totalBytesIn = bytes;
	}
	
	public void setTotalBytesOut(int bytes) {
		totalBytesOut = bytes;
	}
	
	public void setTotalMessageOut(int msg) {
		messageOut = msg;
	}
	
	public void setTotalPrivateMessageOut(int msg) {
		privateMessageOut = msg;
	}
	
	public void setTotalOperators(int ops) {
		totalOperators = ops;
	}
	
	public void setTotalUsers(int usrs) {
		totalUsers = usrs;
	}
	
	public int getTotalBytesIn() {
		return totalBytesIn;
	}
	
	public int getTotalBytesOut() {
		return totalBytesOut;
	}
	
	public int getTotalMessageOut() {
		return messageOut;
	}

	public int getTotalPrivateMessageOut() {
		return privateMessageOut;
	}
	
	public int getTotalUsers() {
		return totalUsers;
	}
		
	public int getTotalOperators() {
		return totalOperators;
	}
	
	/**
	 * Reports only the two byte counts, outgoing first, e.g. "STATS Bytes out: 10 Bytes in: 4".
	 */
	public String toString() {
		return new StringBuffer("STATS Bytes out: ").append(totalBytesOut).append(" Bytes in: ").append(totalBytesIn).toString();
	}
}
