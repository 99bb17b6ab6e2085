/*
 * Builds CHAP packets as byte arrays: a code byte, an identifier byte and a two-byte big-endian
 * total length, then the value and an optional name. The short constructors take the identifier
 * from a class-wide counter that all packets share.
 */
package com.selrario.cldc.radius;

/*
 * Utility class for CHAP packets
 */

public class CHAPPacket {
	private byte data[] = null;
	private static byte idgen = (byte)1;
	
	public static final byte CHAP_UNDEFINED = (byte)0;
	public static final byte CHAP_CHALLENGE = (byte)1;
	public static final byte CHAP_RESPONSE = (byte)2;
	public static final byte CHAP_SUCCESS = (byte)3;
	public static final byte CHAP_FAILURE = (byte)4;
	
	public CHAPPacket (byte code, byte id, byte[] value, byte vlength, byte[] name, int nlength) {
		// Challenge and Response put a value-size byte at index 4, so their value starts at 5,
		// while other codes start it at 4; e.g. a Response with 16 value bytes and a 4-byte name
		// is 25 bytes long, with length field 0x0019.
		int offset = (CHAP_CHALLENGE == code || CHAP_RESPONSE == code)?5:4;
		int length = offset + vlength;
		data = new byte[length + nlength];		
		int dlength = length + nlength;	
		data[0] = code;
		data[1] = id;
		data[2] = (byte)(0xFF & (dlength >> 8));
		data[3] = (byte)(0xFF & (dlength));
		if(CHAP_CHALLENGE == code ||  CHAP_RESPONSE == code) {
		  data[4] = (byte)(0xFF & vlength);
		}
		System.arraycopy(value, 0, data, offset, vlength);
		if(nlength > 0 && null != name)
		{
		  System.arraycopy(name, 0, data, offset + vlength, nlength);
		}
	}
	public CHAPPacket(byte code, byte[] value, byte vlength) {
		this (code, getNextId(), value, vlength, null, 0);		
	}
	public CHAPPacket(byte code, byte id, byte[] value,byte vlength) {
	    this (code, id, value, vlength, null, 0);
	}
	public CHAPPacket(byte code, byte[] value, byte vlength, byte[] name, int nlength) {
        this (code, getNextId(), value, vlength, name, nlength);
    }
	/**
	 * Synchronized because idgen is static; it advances the counter, steps over 0 when it wraps
	 * and returns the new value.
	 */
	public static synchronized byte getNextId() {
		byte b = idgen;		
		if (0 == ++idgen) ++idgen;
		return idgen;		
	}
	public byte getCode() {
		if(null != data && data.length > 0)
			return data[0];
		return 0;
	}
	public byte getId() {
		if(null != data && data.length > 1)
			return data[1];
		return 0;
	}
	public byte[] getData() {
		return data;
	}
	public void setId(byte newid) {
		if(null != data && data.length > 1)
			data[1] = newid;	
	}
}
