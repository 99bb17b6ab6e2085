package com.selrario.cldc.radius;

import com.selrario.cldc.net.Datagram;

/** describes a Radius transaction */

public class RadiusTransactionState {

    RadiusPacket rp;
    long time;

    public RadiusTransactionState(RadiusPacket p) {
        rp = p;
        time = System.currentTimeMillis();
    }

    /** rip out the address from the client who made the original request and put it
        into this packet */
    public void updatePacketAddress(Datagram response) {
        response.setAddress(rp.getDatagram());
        response.setPort(rp.getDatagram());
    }

    public long getTime() {
        return time;
    }

    public RadiusPacket getPacket() {
        return rp;
    }
}
