/*
 * Loads the whole file as text once and then hands out one NameValuePair per name=value line,
 * moving a shared position forward through it. hasMoreElements and nextElement search the same
 * way, so nextElement returns null exactly where hasMoreElements returns false.
 */
package com.selrario.cldc.DataPath;

import com.selrario.cldc.linuxfstools.SimpleFileReader;

import java.util.Enumeration;

/**
 * Read a flat name value pair file
 * 
 */
public class NameValuePairFileReader implements Enumeration
{
    String content;

    /**
     * Index of the next unread character; after each returned pair it sits at the start of the
     * following line.
     */
    int position;

    public NameValuePairFileReader (String filename)
    {
        content = new SimpleFileReader ().getFileContent (filename);
        position = 0;
    }

    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    public synchronized boolean hasMoreElements ()
    {
        if (content == null)
            return false;

        int equalsPosition = content.indexOf ("=", position);

        int newlinePosition = content.indexOf ("\n", equalsPosition);

        // A last line with no trailing newline counts as the end, so its pair is never returned.
        if ((newlinePosition == -1) || (equalsPosition == -1))
            return false;

        return true;
    }

    /**
     * @see java.util.Enumeration#nextElement()
     */
    public synchronized Object nextElement ()
    {

        NameValuePair newPair = new NameValuePair ();

        int equalsPosition = content.indexOf ("=", position);

        if (equalsPosition == -1)
            return null;

        // Lines without '=' before the pair, such as comments, are skipped.
        position = Math.max (position, content.lastIndexOf ("\n", equalsPosition) + 1);

        newPair.name = content.substring (position, equalsPosition);

        position = equalsPosition + "=".length ();

        int newlinePosition = content.indexOf ("\n", position);

        if (newlinePosition == -1)
            return null;

        // Example: content "a=1\nb=2\n" gives name "a" and value "1", then position 4 points at
        // "b".
        newPair.value = content.substring (position, newlinePosition);

        position = newlinePosition + "\n".length ();

        return newPair;
    }
}
