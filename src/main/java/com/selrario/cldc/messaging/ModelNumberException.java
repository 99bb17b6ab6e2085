/*
 * Thrown when an incoming message's model number differs from this system's.
 */
package com.selrario.cldc.messaging;

public class ModelNumberException extends BadMessageException {

    public ModelNumberException() {}
    public ModelNumberException(String msg) { super(msg); }

}
