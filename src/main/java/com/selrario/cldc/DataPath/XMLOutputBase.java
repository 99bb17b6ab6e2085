package com.selrario.cldc.DataPath;

/**
 * Adds whole-document output on top of each subclass's appendAsXML fragment.
 */
public abstract class XMLOutputBase extends XMLBase
{
    
    //////////////////////////////////////////////////////////////////////
    // Output functions
    // Save-to-file and transmit XML functionality
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Appends the current object data as XML data.
     * @param s the string buffer to add this XML fragment to
     */
    abstract public void appendAsXML (StringBuffer s);

    /**
     * Appends the object as an XML document
     * @return the object as an XML document
     */
    public StringBuffer asXMLStringBufferDocument () 
    {
        // Each call builds a new buffer, with the XML declaration first and then the object's own
        // XML.
        StringBuffer stringBuffer = new StringBuffer ();
        
        appendDocumentStart (stringBuffer);
        appendAsXML (stringBuffer);
        
        return stringBuffer;
    }

    /**
     * Writes the object as an XML document string.
     * @return the object as an XML document
     */
    public String asXMLDocument ()
    {
        return asXMLStringBufferDocument ().toString ();
    }
}
