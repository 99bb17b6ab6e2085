package com.selrario.cldc.DataPath;

import com.selrario.cldc.deviceconfiguration.ObjectList;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used to represent a simple field-data pair tree.  When converted into XML data,
 * each field-data pair is represented as a single XML data element.  If one needs
 * XML as a second level element (such as a list of objects), use an ObjectList as
 * the data value.
 * 
 */
public abstract class GenericRecord extends XMLRepresentation
{
    public static final String FIELD_TRUE = "1";

    public static final String FIELD_FALSE = "0";

    /** The value returned for fields that are not set */
    private static String UNDEFINED_FIELD = "";

    /**
     * Resolved once in the static block. It is checked with isAssignableFrom, so any
     * implementation of AppendableAsXML writes itself through its own appendAsXML.
     */
    private static Class rawXMLClass;

    /** The name-value hash table */
    protected Hashtable data = new Hashtable();

    /**
     * Field names in first-insertion order. The Hashtable has no order, so this vector alone fixes
     * the element order in the XML output. It must hold exactly the keys of data.
     */
    protected Vector keys = new Vector();

    static
    {
        try
        {
            rawXMLClass = Class.forName (AppendableAsXML.TYPE);
        }
        catch (ClassNotFoundException e)
        {
            emergency (e);
        }
    }

    /**
     * @return the hashtable containing all the data
     */
    public Hashtable asHashTable ()
    {
        return data;
    }

    private static void emergency (ClassNotFoundException e)
    {
        Log.emergency ("GenericRecord", e); // Impossible
    }

    protected GenericRecord ()
    {
    }

    /**
     * All GenericRecords must be named for top-level XML Element conversions.
     * @return the name of the record
     */
    public abstract String typeName ();

    /**
     * Subtypes must define the string that starts the object
     */
    protected void startTag (StringBuffer buf)
    {
        openTag (buf, typeName ());
    }

    /**
     * Appends the data field of the type as an individual XML fields
     */
    public void appendAsXML (StringBuffer buffer)
    {
        // Example: typeName "cfg" with one field ssid="a&b" gives <cfg><ssid>a&amp;b</ssid></cfg>.
        startTag (buffer);
        String nextKey;

        for (Enumeration e = keys.elements (); e.hasMoreElements ();)
        {
            nextKey = (String) e.nextElement ();

            openTag (buffer, nextKey); // Open the data tag from the data name
            // Data tag's value is the data itself
            Object thisData = data.get (nextKey);

            if (appendableAsXML (thisData))
            {
                AppendableAsXML appendable = (AppendableAsXML) thisData;
                appendable.appendAsXML (buffer);
            }
            else
            {
                // Plain values are entity-escaped, while AppendableAsXML values are written
                // unescaped.
                appendData (buffer, thisData.toString ());
            }

            closeTag (buffer, nextKey); // Close the data tag
        }

        closeTag (buffer, typeName ()); // Close the top-level tag
    }

    private boolean appendableAsXML (Object thisData)
    {
        return rawXMLClass.isAssignableFrom (thisData.getClass ());
    }

    /**
     * @param field the key name
     * @param value the field value
     */
    public final void field (String field, String value)
    {
        // Hashtable rejects null, so a null value throws NullPointerException. Setting an existing
        // field replaces its value but keeps its first output position.
        data.put (field, value);
        addKey (field);
    }

    /**
     * Insert all the key/values found in the passed GenericRecord into our hashtable.
     * @param g merge this generic record into our field name-data pairs
     */
    protected final void mergeIn (GenericRecord g)
    {
        Hashtable t = g.asHashTable ();

        for (Enumeration e = t.keys (); e.hasMoreElements ();)
        {
            String nextKey = (String) e.nextElement ();
            data.put (nextKey, t.get (nextKey));
            addKey (nextKey);
        }
    }

    /**
     * @param field the key name
     * @param list the field data
     */
    protected final void field (String field, ObjectList list)
    {
        data.put (field, list);
        addKey (field);
    }

    private void addKey (String field)
    {
        if (!keys.contains (field))
        {
            keys.addElement (field);
        }
    }

    /**
     * @param field the field return its current value
     * @return the value of the field
     */
    protected String field (String field)
    {
        // A missing field reads as the empty string, never null.
        String value = (String) data.get (field);
        return (null != value) ? value : UNDEFINED_FIELD;
    }

    /**
     * @param field the field name
     * @return the ObjectList representing the field data
     */
    protected final ObjectList objectsField (String field)
    {
        return (ObjectList) data.get (field);
    }

    /**
     * @param field the field name
     * @return whether or not the field exists
     */
    protected final boolean hasField (String field)
    {
        return data.containsKey (field);
    }

    /**
     * @param field the field to remove from the record
     */
    protected void removeField (String field)
    {
        data.remove (field);
        // Both structures must change together, or appendAsXML would look up a key with no data.
        keys.removeElement (field);
    }

    /**
     * Returns the named field as an intField
     * @param field the numeric field value
     * @return the integer value of the field
     */
    public final int intField (String field)
    {
        try
        {
            // A missing field parses "" and so also reads as 0, while "42" gives 42.
            return Integer.parseInt (field (field));
        }
        catch (NumberFormatException e)
        {
            return 0; // Values that are not numbers read as 0
        }
    }

    /**
     * @param field the name of the field to convert
     * @return the string representation of the field value
     */
    public String stringField (String field)
    {
        // Unlike field(), this returns null for a missing field. It also works for ObjectList
        // values through their toString.
        return hasField (field) ? data.get (field).toString () : null;
    }

    /**
     * @return an enumeration of all the in-use keys in this record
     */
    protected Enumeration fieldNames ()
    {
        return keys.elements ();
    }

    /**
     * @param field the name of the field
     * @param value the int value to store
     */
    protected final void intField (String field, int value)
    {
        // Stored as decimal text, so -5 becomes "-5".
        field (field, "" + value);
    }

    /**
     * @param field the field name
     * @return whether or not the field is true. 
     * A true field must be the string '1', all else return false.
     */
    public boolean booleanField (String field)
    {
        String fieldValue = field (field);
        // Surrounding whitespace is ignored, so " 1 " is true, while "true" and "yes" are false.
        if (null != fieldValue)
            return fieldValue.trim ().equals (FIELD_TRUE);
        return false;
    }

    /**
     * Sets the specified field as a boolean value.
     * @param field what is our boolean field?
     * @param value what value?
     */
    public void booleanField (String field, boolean value)
    {
        if (value)
        {
            field (field, FIELD_TRUE);
        }
        else
        {
            field (field, FIELD_FALSE);
        }
    }

    /**
     * Takes over the fields of the generic XMLRecord.  It is up to your code to 
     * check the sub-element type if this might be any sort of problem.
     */
    protected void makeFromXMLRecord(XMLRecord data) throws XMLRepresentationException
    {
        // Throws before anything is taken over if the type names differ.
        checkType (data);
        // Shares rather than copies the other record's hashtable and key vector. Later changes to
        // either record show in both.
        this.data = data.asHashTable ();
        keys = data.keys ();
    }

    protected void checkType (XMLRecord data) throws XMLRepresentationException
    {
        // Exact, case-sensitive match of type names.
        if (!data.typeName ().equals (typeName ()))
        {
            throw new XMLRepresentationException ("could not convert received "
                    + data.typeName () + " into " + typeName ());
        }
    }

    public String toString ()
    {
        // Entries follow Hashtable order, not the key order used for XML output.
        return typeName () + asHashTable ().toString (); 
    }

    protected int size ()
    {
        return data.size ();
    }
}
