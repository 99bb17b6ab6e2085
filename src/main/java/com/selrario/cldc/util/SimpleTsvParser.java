package com.selrario.cldc.util;

/**
 * A class for parsing 'TAB DELIMITED VALUES' IN A STRING.
 * This class always returns a value when asked. When there's no more elements it returns
 * null.  When there's an empty string between delimiters it returns an empty string. 
 * There are no artificial NULLS created. 
 */
public class SimpleTsvParser extends SimpleDelimParser {

    /**
     * Tab-delimited form; empty fields between tabs come back as empty strings.
     */
    public SimpleTsvParser(String tsv) {
        super(tsv, '\t');
    }

}
