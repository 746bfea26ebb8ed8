/*
 * Checked exception that carries only a message string.
 */
package com.quarivik.nl.XML;

public class XMLException extends Exception {
	public XMLException(String msg) {
		super(msg);
	}
}
