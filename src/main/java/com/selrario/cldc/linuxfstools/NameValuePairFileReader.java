package com.selrario.cldc.linuxfstools;

import com.selrario.cldc.DataPath.NameValuePair;

import java.util.Enumeration;

/**
 * Allows the reader to read files in the format
 *
 * <NAME>=<VALUE>
 * <br>
 *
 * Each NAME=VALUE pair should be separated by an <code>\n</code>.
 * Note that there should be no spaces around the '='.  When reading,
 * the <NAME> is taken as +everything+ up through the first '='
 * encountered.  The <VALUE> is taken as +everything+ until the 
 * first '/n' encountered.
 *
 * The file reader exposes the array of <NAME>,<VALUE> pairs by
 * implementing the <code>Enumeration</code> interface.
 */

public class NameValuePairFileReader implements Enumeration
{
    // Change this to reflect the platform's end of line
    private static final String END_OF_LINE = "\n";

    /**
     * Null when the file could not be read; hasMoreElements then always reports false.
     */
    String content;
    int position;

    /**
     * Read a name-value file.
     *
     * @param   file the name of the file to open.
     */
    public NameValuePairFileReader(String file)
    {
		SimpleFileReader sfr = new SimpleFileReader();
		content = sfr.getFileContent(file);
        position = 0;
    }

    /*
     * Returns false if there are no more <NAME>,<VALUE> pairs
     * to be read.
     *
     * @return true if there is content, false otherwise
     */
    public synchronized boolean hasMoreElements()
    {
        if (content == null)
            return false;
        int eSign = content.indexOf("=", position);
        // If no '=' is found, eSign is -1 and this search starts at 0. The eSign check below is
        // what rejects that case.
        int endOfLine = content.indexOf(END_OF_LINE, eSign);
        // A pair counts only if a newline follows its '='. A final line without a trailing newline
        // is never returned.
        if (endOfLine == -1)
            return false;
		if (eSign == -1) return false;
		
		return true;
    }
    
    /*
     * Returns the next <NAME>,<VALUE> pair.  The return value
     * is a NameValuePair instance.
     * @see NameValuePair
     * @return pointer to a NameValuePair instance.
     */
    public synchronized Object nextElement()
    {
        NameValuePair pair = new NameValuePair();

        int eSign = content.indexOf("=", position);

        // Returns null instead of throwing, so callers must check each element.
        if (eSign == -1) // nameless value at the end
            return null;

        // The name is everything from the current position up to the '='. Any text on a preceding
        // line without '=' becomes part of this name, newline included.
        pair.name = content.substring(position, eSign);

        position = eSign + 1;

        int endOfLine = content.indexOf(END_OF_LINE, position);

        if (endOfLine == -1) // valueless name!
            return null;
        
        pair.value = content.substring(position, endOfLine);
        // For "A=1\nB=2\n" the first call yields name "A" and value "1", and position moves to 4,
        // the start of "B".
        position = endOfLine + END_OF_LINE.length();
        return pair;
    }
}
