/*
 * Builds a kXML2 element tree from start, text and end events, using current as a cursor.
 * startElement attaches a new element under current, or under the document when none is open, and
 * moves into it. endElement moves back up, and text attaches to current.
 */
package com.selrario.cldc.qdxml;

import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Builds a kXML2 document from the parser's events.
 */
public class DomHandler {

    private static final String NAMESPACE = "";

    private final Document root = new Document();

    /** the open element, or null at document level */
    private Element current = null;

    public Document getRoot() {
        return root;
    }

    public void startElement(String name, Hashtable attributes) {
        Element element = root.createElement(NAMESPACE, name);
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            element.setAttribute(NAMESPACE, key, (String) attributes.get(key));
        }
        if (null == current) {
            root.addChild(Node.ELEMENT, element);
        } else {
            current.addChild(Node.ELEMENT, element);
        }
        current = element;
    }

    /**
     * Closes the open element; whitespace between its child elements is dropped.
     */
    public void endElement() {
        // Whitespace text is dropped only when the element has at least one child element, so a
        // leaf such as <b>  two  </b> keeps its spaces.
        boolean hasElements = false;
        for (int i = 0; i < current.getChildCount(); i++) {
            hasElements |= current.getType(i) == Node.ELEMENT;
        }
        // Walking from the last child down keeps the indices still to visit valid after each
        // removeChild.
        for (int i = current.getChildCount() - 1; hasElements && i >= 0; i--) {
            if (current.getType(i) == Node.TEXT && current.getText(i).trim().length() == 0) {
                current.removeChild(i);
            }
        }
        Node parent = current.getParent();
        // A top-level element's parent is the Document, not an Element, so closing it sets current
        // back to null.
        current = (parent instanceof Element) ? (Element) parent : null;
    }

    public void text(String text) {
        if (null != current) {
            current.addChild(Node.TEXT, text);
        }
    }
}
