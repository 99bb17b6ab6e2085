/*
 * Thrown when an incoming message's protocol version differs from this node's.
 */
package com.selrario.cldc.messaging;

public class ProtocolVersionException extends BadMessageException {

    public ProtocolVersionException() {}
    public ProtocolVersionException(String msg) { super(msg); }

}
