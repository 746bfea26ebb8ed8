/*
 * Parses an XML string with NanoXML in the constructor and converts the resulting tree into
 * XMLElement objects by recursing through parseElement. Only the root is put in the map that
 * getAllXMLElements returns, keyed by its tag name, and nested elements are reached through it. If
 * parsing fails, the stack trace and input are printed, the map stays empty and the root stays
 * null, so callers must check for that instead of expecting an exception.
 */
package com.quarivik.nl.XML;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

public class XMLParser {
    private String xml = null;
    private String origXML = null;
    private boolean debugmode = false;
    private XMLElement root = null;
    private Map foundElements = new HashMap();

    public XMLParser(String theXML) {
        this.xml = theXML;
        this.origXML = theXML;

        try {
            IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
            IXMLReader reader = new StdXMLReader(new StringReader(theXML)) {
                public Reader openStream(String publicID, String systemID) {
                    // external DTDs and entities are not loaded
                    return new StringReader("");
                }
            };
            parser.setReader(reader);
            // The local variable shadows the field of the same name; the field still holds the
            // input text used in the error message below.
            IXMLElement xml = (IXMLElement) parser.parse();
            this.root = parseElement(xml);
            foundElements.put(root.getName(), root);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer("Unhandled XML exception while parsing:\n").append(this.xml).toString());
        }
    }

    /**
     * Recurses depth-first. Attributes with String keys become properties, and each child becomes
     * an XMLElement stored under its tag name, so a later sibling with the same tag replaces an
     * earlier one; e.g. <a><b x='1'/><b x='2'/></a> keeps only the b with x='2'.
     */
    public XMLElement parseElement(IXMLElement element) {
        Map propertys = new HashMap();
        Map subElements = new HashMap();
        String name = element.getName();
        String content = element.getContent();
        Iterator i = element.getAttributes().keySet().iterator();

        while (i.hasNext()) {
            Object object = i.next();

            // Attribute keys that are not strings are skipped.
            if (object instanceof String) {
                String param = (String) object;
                String value = (String) element.getAttributes().get(param);
                propertys.put(param, value);
            }
        }

        Iterator childIterator = element.getChildren().iterator();

        while (childIterator.hasNext()) {
            IXMLElement childxml = (IXMLElement) childIterator.next();
            XMLElement el = parseElement(childxml);
            subElements.put(childxml.getName(), el);
        }

        return new XMLElement(name, propertys, subElements, content);
    }

    public Map getAllXMLElements() {
        return this.foundElements;
    }
}
