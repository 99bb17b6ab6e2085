/*
 * Reads the fields of one PEAP type-data buffer, held by reference. The first byte holds the flags
 * and version, a 4-byte big-endian message length follows when the L bit is set, and the TLS
 * payload comes after these.
 */
package com.selrario.cldc.radius;

/**
 * Contains the PEAP packet class

 */

public class PEAPPacket
{
    // Bit field definitions
    public static final byte LBIT=(byte)0x80;
    public static final byte MBIT=(byte)0x40;
    public static final byte SBIT=(byte)0x20;
    public static final byte VERSION=(byte)0x0;

    // Members (array of type and data)
    private byte[] data;

    public static byte[] startPacket()
    {
        byte[] startmsg = new byte[1];
        startmsg[0] = SBIT;
        return startmsg;
    }

    public PEAPPacket( byte[] buf )
    {
        super();
        data = buf;
    }

    public byte getFlags()
    {
        return data[0];
    }

    public byte getVersion()
    {
        // The low three flag bits hold the version, so startPacket's single SBIT byte carries
        // version 0.
        return (byte) (getFlags() & 0x7);
    }

    public int getMsgLength()
    {
        int retval = 0;
        // Bytes 1 to 4 are read big-endian, so 00 00 01 00 gives 256. The buffer needs at least 5
        // bytes.
        retval = ( 0xff & data[1]);
        retval = retval << 8;
        retval += ( 0xff & data[2]);
        retval = retval << 8;
        retval += ( 0xff & data[3]);
        retval = retval << 8;
        retval += ( 0xff & data[4]);
        return retval;
    }

    public byte[] getTLSData()
    {
        byte[] tlsdata = null;
        // Only bit 7 (LBIT) survives the mask, even after the byte's sign extension. The payload
        // therefore starts at byte 1 without LBIT and at byte 5 with it.
        if ( 0 == (getFlags() & ~0x7f) ) // no length field
        {
            tlsdata = new byte[data.length-1];
            System.arraycopy(data, 1, tlsdata, 0, tlsdata.length);
        }
        else
        {
            tlsdata = new byte[data.length-5];
            System.arraycopy(data, 5, tlsdata, 0, tlsdata.length);
        }
        return tlsdata;
    }

}
