package com.quarivik.nl.ServerObjects;

import java.util.LinkedList;

/**
 * This is an  object that stocks several strings of text.
 * This is used if someone sends a big block of text to the room.
 * 
 */
 
public class Lines implements Cloneable {

	LinkedList lines = new LinkedList();
	
	/**
	 * Adds a line to the 'Lines' 
	 *
	 * @param line The line.
	 */
	public void addLine(String line) {
		lines.add(line);
	}	

	/**
	 * Gets the line at the given location
	 *
	 * @param index The dividing number
	 * @return String A line of several
	 */		
    public String getLine(int index) {
    	// An index outside 0 to getLineCount()-1 throws IndexOutOfBoundsException. A null line
    	// comes back as the text "null".
    	return String.valueOf(lines.get(index));
    }	
    
	/**
	 * Removes the line at the given location
	 *
	 * @param index The dividing number
	 */		
	public void removeLine(int index) {
		this.lines.remove(index);
	}	
    
	/**
	 * Returns amount of lines in this object
	 *
	 * @return int of lines in this Lines object
	 */	  
	public int getLineCount() {
		return lines.size();
	}	    
	
	/**
	 * Clears the Lines
	 *
	 */	 	
	public void clear() {
		// This gives the object a new list instead of emptying the old one. A clone made earlier
		// keeps the old lines.
		lines = new LinkedList();
	}
 
	/**
	 * Clones this Lines
	 *
	 * @return Object Lines
	 */	 
	public Object clone() { 
		try { 
			// The copy is shallow, so clone and original share one list until either calls clear.
			return super.clone();
		} catch (CloneNotSupportedException e) { 
			// This cannot happen, because this class implements Cloneable.
			return null; 
		} 
	}
	    
	/**
	 * Returns all lines joined together, without a separator
	 *
	 * @return String all Lines, one line
	 */	    	    
	public String asOneLine() {
		// Lines "ab" and "cd" give "abcd"; with no lines the result is "".
		String returnString = "";		
		for (int i=0; i < lines.size(); i++) {				
			returnString += lines.get(i); 
		}		
		return returnString;
	}

}
