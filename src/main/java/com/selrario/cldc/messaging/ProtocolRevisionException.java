/*
 * Thrown when an incoming message's protocol revision differs from this node's.
 */
package com.selrario.cldc.messaging;

public class ProtocolRevisionException extends BadMessageException {

    public ProtocolRevisionException() {}
    public ProtocolRevisionException(String msg) { super(msg); }

}
