package com.selrario.cldc.DataPath;

import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.IndexedConfiguration;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.qdxml.DomHandler;
import com.selrario.cldc.qdxml.QDParser;
import com.selrario.cldc.util.Log;

import java.util.Hashtable;

import org.kxml2.kdom.Element;

/**
 * Provide base functionality for working with the kxml parser
 * 
 */
public abstract class XMLBase
{
    /**
     * Only these four characters are replaced on output, and all others pass through unchanged.
     */
    protected static Hashtable entityMap = new Hashtable ();
    
    static {
        entityMap.put (new Character ('\"'), "&quot;");
        entityMap.put (new Character ('&'), "&amp;");
        entityMap.put (new Character ('>'), "&gt;");
        entityMap.put (new Character ('<'), "&lt;");
    }

    protected static String getEncoding() {
        // Encoding given to the serializer when nested elements are written back to text.
        return "ISO8859_1";
    }
    
    /**
     * Parses the XML data; parser errors are logged and thrown as XMLRepresentationException.
     * @param xml
     * @return to root element
     */
    public static Element getRootElement (byte[] xml)
            throws XMLRepresentationException
    {
        DomHandler domHandler = new DomHandler ();

        try
        {
            QDParser p = new QDParser ();
            p.parse (domHandler, xml);
        }
        catch (Exception e)
        {
            // Parse errors are logged and thrown, so no caller works on a partial tree.
            Log.error ("QDPArser error: " + e.toString ());
            throw new XMLRepresentationException ("QDPArser error: " + e.toString ());
        }
        // A document with no element at all, such as an empty one, has no root either.
        if (domHandler.getRoot ().getChildCount () == 0)
            throw new XMLRepresentationException ("QDPArser error: no root element");
        Element root = domHandler.getRoot ().getRootElement ();
        return root;
    }

    protected IndexedConfiguration getObjects(Schema schema, Element ele) throws XMLRepresentationException
    {
        IndexedConfiguration objects = new IndexedConfiguration();

        for (int i = 0; i < ele.getChildCount (); i++)
        {
            // Text and other non-element children, such as whitespace between tags, are skipped.
            if (ele.getType (i) != Element.ELEMENT)
                continue;

            Element child = ele.getElement (i);

            // Objects are added in document order.
            objects.addObject( new ConfigObject (schema, child));
        }

        return objects;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Output functions
    // Save-to-file and transmit XML functionality
    //////////////////////////////////////////////////////////////////////
    
    /**
     * <p>
     * Appends a close tag to the string buffer using the passed argument for the tag
     * name.
     * <p>
     * Of the form <code>&lt;/name&gt;</code> 
     * <p>
     * Typically paired with an <code>openTag()</code> function call.
     * @param s the StringBuffer to append to
     * @param name the name for tag text
     */
    protected void closeTag (StringBuffer s, String name)
    {
        s.append ("</").append (name).append (">");
    }

    /**
     * Appends an opening XML tag with a name attribute to the string buffer.
     * <p>
     * Of the form <code>&lt;tagtype name="name"&gt;</code>
     * <p>
     * 
     * @param buffer the StringBuffer to append to
     * @param tagtype the String containing the value of the XML tag
     * @param name the value of the name attribute
     */
    protected void openNameTag (StringBuffer buffer, String tagtype, String name)
    {
        // Neither tagtype nor name is escaped, so callers must pass text that is already valid in
        // XML.
        buffer.append ("<").append (tagtype).append (" name=\"").append (name).append ("\">");
    }

    /**
     * <p>
     * Appends an opening XML tag to the string buffer with the name provided
     * by the passed String.
     * <p>
     * Of the form <code>&lt;name&gt;</code>
     * <p>
     * 
     * @param buffer the StringBuffer to append to
     * @param name the name for the XML tag
     */
    protected void openTag (StringBuffer buffer, String name)
    {
        // The name is appended as is.
        buffer.append ("<").append (name).append (">");
    }

    protected void appendDocumentStart (StringBuffer buffer)
    {
        buffer.append ("<?xml version=\"1.0\" ?>");
    }

    /**
     * Inserts the opening and closing tag names around the passed data.
     * @param name the name of the XML tag
     * @param buffer the StringBuffer to add the tag and data to
     * @param data the element inserted between the tags
     */
    protected void enTag (StringBuffer buffer, String name, String data)
    {
        openTag (buffer, name);
        // Data is inserted unescaped; use appendData for text that may hold special characters.
        buffer.append (data);
        closeTag (buffer, name);
    }

    /**
     * Appends the data string to the StringBuffer after a brief,
     * "entity-fication."  The string will have basic special characters
     * converted into their entity equivalents to ensure valid XML encoding.
     * @param buffer the StringBuffer to add the data to
     * @param data the text data to add
     */
    protected void appendData (StringBuffer buffer, String data)
    {
        // Example: "a<b" is appended as "a&lt;b".
        for (int i = 0; i < data.length (); i++)
        {
            buffer.append (entityTransform (data.charAt (i)));
        }
    }
    
    /**
     * Take a character and return it in XML "entity" format.
     * @param c the character to entity-fy
     * @return the entity
     */
    protected final String entityTransform (char c)
    {
        // A character with no entry in entityMap comes back as a one-character string.
        Character keyCharacter = new Character (c);
        String value = (String) entityMap.get (keyCharacter);
        
        if (null != value) return value;
        
        return keyCharacter.toString ();
    }
}
