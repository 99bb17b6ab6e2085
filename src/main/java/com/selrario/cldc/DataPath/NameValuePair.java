package com.selrario.cldc.DataPath;

/**
 * An object to hold a name and value only
 * 
 */
public class NameValuePair
{
    public String name;

    public String value;

    /**
     * @return get the name
     */
    public String getName ()
    {
        // Both getters trim surrounding whitespace, while the raw fields keep it.
        return name.trim ();
    }

    /**
     * @return the value
     */
    public String getValue ()
    {
        return value.trim ();
    }
}
