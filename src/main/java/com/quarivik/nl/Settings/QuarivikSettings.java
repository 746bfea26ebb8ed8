/*
 * Reads key=value lines from a file into a map that getProperty and contains then query. Each load
 * call clears the map before rereading, and any read or parse failure is rethrown as a generic
 * Exception.
 */
package com.quarivik.nl.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class QuarivikSettings {

	private char ignoreLineChar = '#';
	private String filename = null;
	private Map settings = new HashMap();
	
	public QuarivikSettings(String theFilename) {
		this.filename = theFilename;
	}
	
    public boolean load() throws Exception {
        boolean ok = true;
        FileReader file = null;
        
        try {
          
          // Cleanup first
          settings.clear();
          
          file = new FileReader(filename);          
          BufferedReader lineReader = new BufferedReader(file);          
          
          while (lineReader.ready()) {
              String line = lineReader.readLine();
              
              // Dont read empty lines or comments
              if (line.length() > 0 && line.charAt(0) != ignoreLineChar) {
            	  // The comment check above runs on the untrimmed line, so an indented '#' line is
            	  // still parsed.
            	  line = line.trim();
            	  // For 'a=b=c' the value kept is 'b'; for 'a' or 'a=' there is no second element,
            	  // so the put below throws and the whole load fails.
            	  String[] splitted = line.split("=");
            	  
            	  
            	  // The first occurrence of a key wins; later duplicates are reported on standard
            	  // output and ignored.
            	  if (settings.containsKey(splitted[0])) {
            		  System.out.println("Property " + splitted[0] + " allready set.");            		  
            	  } else {
                	  
        	    	  if (!splitted[0].equals("")) {
        	        	  settings.put(splitted[0], splitted[1]);        		  
        	    	  }    

            	  }      	  
              }
          }
          
          file.close();
          
        } catch (Exception e) {
          ok = false;
          if (file != null) {
              file.close();
          }
          throw new Exception("Error while loading settings file.");
        }
       
        return ok;
    }
    
    public String getProperty(String property) {
    	return (String)settings.get(property);
    }
    
    public boolean contains(String property) {
    	return settings.containsKey(property);
    }
    
}
