/*
 * Record collection for wireless user records, built either empty or from an XML byte array, and
 * reporting its type name through typeName.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.Activation.RecordCollection;

/**
 * Record collection holding wireless user information
 * for EAP authentication
 *
 */
 
class WirelessUserDatabase extends RecordCollection {

    private final String TYPE = "WirelessUserDatabase";

    public String typeName() { return "WirelessUserDatabase"; }

    public WirelessUserDatabase (byte[] xml) throws Exception {
        super(xml);
    }

    public WirelessUserDatabase () {
        super();
    }
}
