package com.selrario.cldc.DataPath;

import com.selrario.cldc.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * A record built from one XML element, whose name becomes the type name and whose element children
 * become fields.
 */
public class XMLRecord extends GenericRecord
{
    private static final String NAME_ATTRIBUTE = "name";
    
    private static final String NAMESPACE = "";
    
    private String typeName;
    
    private String nameAttribute;
    
    protected XMLRecord () {}
    
    public String typeName ()
    {
        return typeName;
    }
    
    public XMLRecord(Element ele) throws XMLRepresentationException
    {
        // createFields sets typeName and the fields from the element's name and children.
        createFields (ele);
        nameAttribute = ele.getAttributeValue(NAMESPACE,NAME_ATTRIBUTE);
    }
    
    protected void createFields (Element ele) throws XMLRepresentationException
    {
        typeName = ele.getName();
        
        int children = ele.getChildCount();
        
        // Only element children become fields, and text directly under the record element is
        // dropped. A repeated child name keeps its first position with the last value.
        for (int i = 0; i < children; i++) {  // Create a field for each child
            if (ele.getType(i) == Element.ELEMENT){
                createField (ele.getElement (i));
            }
        }
    }

    protected void createField (Element element) throws XMLRepresentationException
    {
        String text = extractText(element);

        field(element.getName (), text);
    }

    /**
     * Assume that this is a tree containing mixed or content-
     * only data element and we want to be able to extract this 
     * from the buffer and write it into a char array.
     * @param element
     * @return whatever text was in the element
     */
    private final String extractText (Element element)
    {
        StringBuffer bfr = new StringBuffer ();

        for (int i = 0; i < element.getChildCount (); ++i)
        {
            // Text children are joined in document order, and element children are kept as
            // serialized XML text.
            if (element.getType (i) == Element.TEXT)
            {
                bfr.append (element.getText (i));
            }
            else if (element.getType (i) == Element.ELEMENT)
            {
                // Nested elements are kept as raw serialized XML text
                XmlSerializer sr = new KXmlSerializer ();
                ByteArrayOutputStream baos = new ByteArrayOutputStream ();
                try
                {
	                sr.setOutput(baos, getEncoding ());
                    element.getElement (i).write(sr);
	                sr.flush ();
	                baos.flush ();
                }
                catch (IOException ioe)
                {
                    Log.critical ("XMLRecord", ioe);
                }
                // Whatever the serializer wrote before an IOException is still appended.
                bfr.append (baos.toString ());
            }
        }
        
        return bfr.toString ();
    }

    public XMLRecord(byte [] data) throws XMLRepresentationException
    {
        Element ele = getRootElement(data);
        createFields (ele);
        nameAttribute = ele.getAttributeValue(NAMESPACE,NAME_ATTRIBUTE);
    }
    
    public String getNameAttribute()
    {
        return nameAttribute;
    }
    
    public Vector keys()
    {
        // Returns the live vector, so changing it changes this record's output order.
        return keys;
    }
}
