package com.selrario.cldc.DataPath;

import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.IndexedConfiguration;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.util.Log;

import org.kxml2.kdom.Element;

/**
 * A record whose nested element lists become ConfigObjects built against a schema.
 */
public class XMLConfigRecord extends XMLRecord
{
    private final Schema schema;
    
    public XMLConfigRecord(Schema schema, byte [] data) throws XMLRepresentationException 
    {
        // Set before createFields, because createField reads schema during parsing.
        this.schema = schema;
        try
        {
            createFields (getRootElement (data));
        }
        catch (Exception e)
        {
            // Parse failures are logged and thrown, so no caller gets a partly built record.
            Log.emergency( e);
            throw new XMLRepresentationException (e.toString ());
        }
    }

    protected void createField (Element element) throws XMLRepresentationException
    {
        // Only the first child decides the field type. Text gives a string field holding that
        // first text node, no child gives "", and an element gives an object list.
        if (element.getChildCount () == 0 || element.getType (0) == Element.TEXT)
        {
            // The "mid-level" here is a name-value pair.
            field (element.getName (), (element.getChildCount () == 0) ? "" : element.getText (0));
        }
        else if (element.getType (0) == Element.ELEMENT)
        {
            // The "mid-level" here is a nested object list.
            IndexedConfiguration objects = new IndexedConfiguration();

            for (int i = 0; i < element.getChildCount (); i++)
            {
                // Text between the nested elements is skipped.
                if (element.getType (i) != Element.ELEMENT)
                    continue;

                Element child = element.getElement (i);

                objects.addObject( new ConfigObject (schema, child));
            }
            
            field (element.getName(), objects);
        }
    }
}
