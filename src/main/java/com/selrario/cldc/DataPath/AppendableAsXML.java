package com.selrario.cldc.DataPath;

/**
 * appendAsXML() is used to generate XML data for submission of config changes.
 * Any configuration object value that implements this interface will
 * have the return of appendAsXML() inserted directly into the data stream.
 * <p>
 * Note that no checking is done for valid XML data - it will be the responsibility of
 * the implementors of this interface to generate valid XML with their contents.
 * 
 */
public interface AppendableAsXML
{
    /**
     * Fully qualified name of this interface. GenericRecord loads the class by this name, so it
     * must change with any rename or package move.
     */
    public static final String TYPE = "com.selrario.cldc.DataPath.AppendableAsXML"; 
    
    /**
     * Appends the object as an XML dataelement to the passed StringBuffer.  The 
     * contents of the element are unchecked so they will be inserted into the XML
     * stream as is.  This function is only called for objects that implement this interface.
     * @param buffer the buffer to append this element to
     */
    abstract public void appendAsXML(StringBuffer buffer);
}
