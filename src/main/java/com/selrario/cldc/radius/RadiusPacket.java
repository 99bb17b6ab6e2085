/*
 * Wraps a received datagram's byte array and reads RADIUS fields straight from it: code,
 * identifier, a big-endian length at offset 2, a 16-byte authenticator at offset 4, and attributes
 * from offset 20. Attributes are parsed lazily, on first access, into a table keyed by attribute
 * type; each entry holds that type's values in packet order. setAttributeValue changes only that
 * table, never the bytes. computeRequestAuthenticator zeroes the Message-Authenticator bytes in
 * the buffer in place before hashing. makeAttrBuffer turns such a table back into
 * type-length-value bytes.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.net.Datagram;
import com.selrario.cldc.ssl.OpenSSL;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A tokenized radius packet for parsing and chewing packets.
 *
 */
public class RadiusPacket {

    byte data[];
    int port;
    String address;
    /**
     * Null until initAttributes runs; maps an Integer type to a Vector of byte[] values.
     */
    Hashtable attributes;
    /**
     * Offset of the Message-Authenticator's type byte. Zero means none was found, which cannot be
     * a real offset because attributes start at 20.
     */
    int msgauthindex = 0;
    Datagram p;

    // receive()'ed packet codes
    public static final int R_INVALID = 0;
    public static final int R_REQUEST = 1;
    public static final int R_ACCEPT = 2;
    public static final int R_REJECT = 3;
    public static final int R_CHALLENGE = 11;
    public static final int R_REAUTHENTICATED = 20;

    public static final int RADIUS_ATTR_USER_NAME = 1;

    public static final int RADIUS_ATTR_STATE = 24;
    public static final int RADIUS_ATTR_VENDOR_SPECIFIC = 26;
    public static final int RADIUS_ATTR_CALLING_STATION_ID = 31;

    public static final byte MS_MPPE_SEND_KEY = (byte)0x10;
    public static final byte MS_MPPE_RECV_KEY = (byte)0x11;

    public RadiusPacket(Datagram p) {
        data = p.getData();
        this.p = p;

        address = p.getAddress();
        port = p.getPort();
        attributes = null;
    }

    /** the packet code */
    public int getCode() {
        return data[0];
    }

    /** the length field of the packet */
    public int getLength() {
        return getInt(2);
    }

    /** the identifier we i.e. use. the client's id, coz we are transparent */
    public int getIdentifier() {
        // Returned as a signed byte, so an identifier of 0x80 comes back as -128.
        return data[1];
    }

    private void initAttributes() {
        if (null == attributes) {
            attributes = new Hashtable();
            // A buffer under 4 bytes yields no attributes. A declared length beyond the buffer is
            // clamped to it: 300 declared with 100 received gives len 100.
            int len = (data.length < 4) ? 0 : getInt(2);
            if (len > data.length) {
                len = data.length;
            }

            // Each pass needs at least the type and length bytes. A length under 2, or one that
            // runs past len, stops parsing but keeps the attributes already read.
            for (int i = 20; i + 2 <= len;) {
                Integer attType = new Integer(0xff & data[i]);
                int attLen = 0xff & data[i + 1];
                if (attLen < 2 || i + attLen > len) {
                    break;
                }

                // The value excludes the two header bytes, so an attLen of 2 gives an empty array.
                // It is copied, so later changes to data do not affect it.
                byte attdata[] = new byte[attLen - 2];
                System.arraycopy(data, i + 2, attdata, 0, attLen - 2);

                Vector values = null;
                if (null == (values = (Vector)attributes.get(attType))) {
                    values = new Vector();
                    attributes.put(attType, values);
                }

                // Only an 18-byte attribute (16-byte value) is recorded; if several exist, the
                // last one's offset wins.
                if (attType.intValue() == EAPHandler.ATTR_MSG_AUTHENTICATOR && attLen == 18) {
                    msgauthindex = i;
                }

                values.addElement(attdata);

                i += attLen;
            }
        }
    }

    /** iterate/enumerate all occurrences of this attribute */
    public Vector getAttributeValues(int attID) {
        if (null == attributes) {
            initAttributes();
        }

        // Null when the packet has no attribute of this type.
        return (Vector)attributes.get(new Integer(attID));
    }

    /** get the first occurrence of the attribute */
    public byte[] getAttributeValue(int attID) {
        Vector values = getAttributeValues(attID);
        if (null != values) {
            return (byte[])values.elementAt(0);
        }
        return null;
    }

    /** get all attribute occurrences as one concatenated byte buffer */
    public byte[] getAttributeConcatValues(int attID) {
        Vector values = getAttributeValues(attID);
        if (null != values) {
            int len = 0;
            for (Enumeration e = values.elements(); e.hasMoreElements();) {
                // First pass sizes the result: values of 253 and 10 bytes give 263.
                len += ((byte[]) e.nextElement()).length;
            }

            int off = 0;
            byte[] all = new byte[len];

            for (Enumeration e = values.elements(); e.hasMoreElements();) {
                byte[] concat = (byte[]) e.nextElement();
                System.arraycopy(concat, 0, all, off, concat.length);
                off += concat.length;
            }
            return all;
        }
        return null;
    }

    /**
     * Replaces every existing value of this type with the single given value. Parsing first keeps
     * the other types that were read from the packet.
     */
    public void setAttributeValue(int attID, byte[] value) {
        Vector values = new Vector(1);
        values.addElement(value);

        if (null == attributes) {
            initAttributes();
        }
        attributes.put(new Integer(attID), values);
    }

    private int getInt(int off) {
        // Big-endian: bytes 0x01, 0x2C give 256 + 44 = 300.
        return 256 * (0xff & data[off]) + (0xff & data[off + 1]);
    }

    /** the source address of this packet */
    public String getAddress() {
        return address;
    }

    /** the source port of this packet */
    public int getPort() {
        return port;
    }

    public Datagram getDatagram() {
        return p;
    }

    /** fetch the session state of this RADIUS dialog */
    public byte[] getState() {
        return getAttributeValue(RADIUS_ATTR_STATE);
    }

    /** set session cookie for this RADIUS dialog */
    public void setState(byte[] cookie) {
        setAttributeValue(RADIUS_ATTR_STATE, cookie);
    }

    /**
     * Two passes, first summing sizes, then writing type, length and value. The output order
     * follows the Hashtable's key enumeration, not insertion order.
     */
    public static byte[] makeAttrBuffer(Hashtable ht) {
        int nBytes = 0;
        for (Enumeration e = ht.keys(); e.hasMoreElements();) {
            Integer attID = (Integer)e.nextElement();
            Vector attrs = (Vector)ht.get(attID);
            for (int i = 0; i < attrs.size(); ++i) {
                nBytes += 2 + ((byte[])attrs.elementAt(i)).length;
            }
        }

        byte[] dest = new byte[nBytes];
        int offset = 0;
        for (Enumeration e = ht.keys(); e.hasMoreElements();) {
            Integer attID = (Integer)e.nextElement();
            Vector attrs = (Vector)ht.get(attID);
            for (int i = 0; i < attrs.size(); ++i) {
                byte[] attrdata = (byte[])attrs.elementAt(i);
                dest[offset] = (byte)(0xff & attID.intValue());
                dest[offset + 1] = (byte)(2 + (0xff & attrdata.length));
                System.arraycopy(attrdata, 0, dest, offset + 2, attrdata.length);
                offset += 2 + attrdata.length;
            }
        }
        return dest;
    }

    public byte[] computeRequestAuthenticator(byte[] secret) {
        byte[] hash = new byte[16];
        // Parsing before zeroing means the stored attribute value keeps the received digest for
        // comparison with the returned hash.
        initAttributes(); // finds the Message-Authenticator
        if (msgauthindex == 0) {
            // Null when the packet carries no 18-byte Message-Authenticator.
            return null;
        }

        // The +2 skips the attribute's type and length bytes, so only the 16 digest bytes are
        // cleared.
        for (int i = 0; i < 16; i++)
            data[msgauthindex + 2 + i] = 0;

        OpenSSL os = new OpenSSL();
        // HMAC-MD5 keyed by the secret covers the declared length, clamped to the bytes actually
        // received.
        os.hmacmd5(secret, secret.length, data, Math.min(getLength(), data.length), hash);

        return hash;
    }

    /** fetch the User-Name attribute */
    public byte[] getUser() {
        return getAttributeValue(RADIUS_ATTR_USER_NAME);
    }

    /** the mac address the EAP layer can send the WirelessUser's mac in */
    public String getUserMac() {
        byte[] mac = getAttributeValue(RADIUS_ATTR_CALLING_STATION_ID);
        // Bytes are decoded with the default charset, and surrounding whitespace is trimmed.
        return (null == mac) ? null : new String(mac).trim();
    }

    public byte[] getRequestAuthenticator() {
        byte[] auth = new byte[16];
        // Copies header bytes 4 through 19.
        System.arraycopy(data, 4, auth, 0, 16);
        return auth;
    }
}
