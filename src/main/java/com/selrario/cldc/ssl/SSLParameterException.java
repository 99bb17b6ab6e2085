/*
 * Checked exception for a bad argument, such as a short digest buffer.
 */
package com.selrario.cldc.ssl;

/**
 * Exception for parameter errors
 */
public class SSLParameterException extends Exception {

    public SSLParameterException(String m) {
        super(m);
    }

    public SSLParameterException() {
        super();
    }
}
