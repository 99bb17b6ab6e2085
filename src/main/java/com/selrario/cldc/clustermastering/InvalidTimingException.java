/*
 * Checked exception, with optional message, that the getMaster contract declares.
 */
package com.selrario.cldc.clustermastering;

public class InvalidTimingException extends Exception {
    public InvalidTimingException() {}

    public InvalidTimingException(String s) {
        super(s);
    }
}
