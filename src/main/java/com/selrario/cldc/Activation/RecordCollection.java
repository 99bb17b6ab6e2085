/*
 * Keeps records in a Vector and writes them nested inside a single element; the byte constructor
 * rebuilds the list from XML of that form.
 */
package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A record made of other records, each written as one element.
 */
public abstract class RecordCollection extends GenericRecord {

    private Vector records = new Vector();

    public RecordCollection() {
    }

    public RecordCollection(byte[] xml) throws XMLRepresentationException {
        records = parseRecords(xml);
    }

    public void add(GenericRecord r) {
        records.addElement(r);
    }

    /**
     * Returns the live Vector rather than a copy, so a caller that changes it changes the
     * collection.
     */
    public Vector records() {
        return records;
    }

    /**
     * Each record writes its own element in insertion order, and the closing tag is named by
     * typeName, e.g. InvocationResult.
     */
    public void appendAsXML(StringBuffer buffer) {
        startTag(buffer);
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            ((GenericRecord) e.nextElement()).appendAsXML(buffer);
        }
        closeTag(buffer, typeName());
    }
}
