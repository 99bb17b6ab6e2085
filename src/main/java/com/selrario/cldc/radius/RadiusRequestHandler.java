package com.selrario.cldc.radius;

/**
 *
 * Processes an incoming Radius request from the AP
 */

public abstract class RadiusRequestHandler {

    /** The overall radius server object this handler belongs to. */
    RadiusServer server;
    /**
       * Always store the parent in a handler
       */
    public RadiusRequestHandler(RadiusServer s) {
        server = s;
    }
    /**
     * Called by the radius server when an interesting request comes in to see if
     * we can handle it. Returns true if we did handle it - stop iterating through the list of handlers. 
     */

    public abstract boolean handled (RadiusPacket p, byte[] sharedsecret);

}
