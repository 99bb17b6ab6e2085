/*
 * Base for objects that read XML documents into records. parseRecords checks that the root
 * element's name matches typeName() and turns each child element into an XMLRecord. findObject
 * returns the first direct child element with a given name. XML output comes from the methods
 * inherited from XMLOutputBase.
 */
package com.selrario.cldc.DataPath;

import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;

import java.util.Vector;

import org.kxml2.kdom.Element;

public abstract class XMLRepresentation extends XMLOutputBase
{    
    //////////////////////////////////////////////////////////////////////
    // Input functions
    // Unmarshall XML representations into their Object versions
    //////////////////////////////////////////////////////////////////////
    
    /**
     * @return the typename associated with the object.
     */
    abstract public String typeName ();

    /**
     * Debug hook; does nothing by default.
     * @param message the message to log
     */
    protected void debug (String message)
    {
    }
    
    protected Vector parseRecords(byte [] data) throws XMLRepresentationException
    {
        // first, check the top-level file type
        Element configElement = getRootElement(data);
        
        // A root with any other name is rejected before any child is read, so callers never get
        // records from the wrong document type.
        if (!configElement.getName().equals(typeName()))
        {
            throw new XMLRepresentationException("XML document is of type: " + configElement.getName() + " - expected: " + typeName());
        }
    
        Vector records = new Vector();
        
        int count = configElement.getChildCount(); 
        if (count > 0)
        {
            records = new Vector();
            for (int i = 0; i < count; i++)
            {
                // Text nodes between children are skipped, so only element children become
                // records, kept in document order.
                if (configElement.getType (i) == Element.ELEMENT)
                {
                    // If building a record throws, the exception ends the whole parse and no
                    // partial list is returned.
                    XMLRecord newRecord = new XMLRecord (configElement.getElement (i));
                    records.addElement (newRecord);
                }
            }
        }
    
        // A root with no element children gives an empty Vector, not null.
        return records;
    }
    
    protected Element findObject(Element schemaElement, String typeName) throws ElementNotFoundException
    {
        // Only direct children are searched, not deeper levels, and the first match in document
        // order wins.
        for (int i = 0; i < schemaElement.getChildCount (); i++)
        {
            if (schemaElement.getType (i) != Element.ELEMENT)
                continue;
    
            Element child = schemaElement.getElement (i);
    
            if (child.getName().equals(typeName))
            {
                return child;
            }
        }
    
        // Reached when no direct child element has that name, including when schemaElement has no
        // children.
        throw new ElementNotFoundException(
        	"Couldn't find an object of type " + typeName + " in config ");
    }
}
