/*
 * Holds one parsed XML element: its name, text content, attributes keyed by name, and child
 * elements keyed by tag name, as built by XMLParser.parseElement. Children are found by tag name
 * only, so when several children share a tag just one of them is reachable.
 */
package com.quarivik.nl.XML;

import java.util.HashMap;
import java.util.Map;

public class XMLElement {
    private Map propertys = new HashMap();
    private Map subElements = new HashMap();
    private String content;
    private String name;

    /**
     * Keeps the given maps themselves, so later changes made through the caller's references show
     * up in the getters.
     */
    public XMLElement(String aname, Map thePropertys, Map theSubElements, String theContent) {
        this.propertys = thePropertys;
        this.subElements = theSubElements;
        this.content = theContent;
        this.name = aname;
    }

    public String getProperty(String theName) {
        return (String) propertys.get(theName);
    }

    public String getName() {
        return this.name;
    }

    public boolean hasProperty(String theName) {
        return propertys.containsKey(theName);
    }

    public XMLElement getSubElement(String theName) {
        return (XMLElement) subElements.get(theName);
    }

    public boolean hasSubElement(String theName) {
        return subElements.keySet().contains(theName);
    }

    public Map getSubElements() {
        return subElements;
    }

    public String getContent() {
        return content;
    }

    public String toString() {
        return new StringBuffer("XMLElement: ").append(name).append(" content ").append(this.content).toString();
    }
}
