/*
 * Checked exception for rejecting an incoming message, such as a version mismatch.
 */
package com.selrario.cldc.messaging;

public class BadMessageException extends Exception {

    public BadMessageException() {}
    public BadMessageException(String msg) { super(msg); }

}
