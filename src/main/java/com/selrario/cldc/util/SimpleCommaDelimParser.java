/*
 * SimpleDelimParser fixed to commas; for example, "a,,b" yields "a", "", "b", then null.
 */
package com.selrario.cldc.util;

/**
 * SimpleCommaDelimParser
 */
public class SimpleCommaDelimParser extends SimpleDelimParser {

    public SimpleCommaDelimParser(String tsv) {
        super(tsv, ',');
    }

}
