package com.selrario.cldc.util;

/**
 * A class for parsing 'DELIMITED VALUES' where there could be empty values in the string.
 * This class always returns a value when asked. 
 * When there are no more elements it returns null.  When there's an empty string between
 * delimiters it returns an empty string.  There are no artificial NULLS created with this
 * method. 
 */
public class SimpleDelimParser {

    private final String tsv;

    private int start = 0;

    private int pos = 0;
    
    private char delim;

    public SimpleDelimParser(String tsv, char delim) {
        this.tsv = tsv;
        this.delim = delim;
    }

    /**
     * For example, "a,,b" yields "a", "", "b" and then null, and "a," yields "a", "" and then null.
     * An empty string yields null at once, and so does every call after the end.
     */
    public String nextField() {
        pos = start;
        if (start > tsv.length() || 0 == tsv.length()) {
            return null;
        }
        
        while(pos < tsv.length() && tsv.charAt(pos) != delim) {
            pos++;
            if (pos >= tsv.length()) {
                break;
            }
        }
        
        String next =  tsv.substring(start, pos);
        // Skips the delimiter. At the end of the string this moves start past the length, so the
        // next call returns null; after a delimiter that ends the string, start is the length, so
        // the next call returns the empty last field.
        start = pos+1;
        return next;
    }
}
