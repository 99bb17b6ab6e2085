/*
 * Checked exception describing a failed XML parse or conversion.
 */
package com.selrario.cldc.DataPath;

public class XMLRepresentationException extends Exception
{
    public XMLRepresentationException(String description)
    {
        super(description);
    }
}
