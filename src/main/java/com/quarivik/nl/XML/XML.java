/*
 * Declares an XML type that inherits everything from Lines and adds no members.
 */
package com.quarivik.nl.XML;

import com.quarivik.nl.ServerObjects.Lines;

public class XML extends Lines {
}
