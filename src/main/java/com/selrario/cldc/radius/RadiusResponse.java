package com.selrario.cldc.radius;

import com.selrario.cldc.ssl.OpenSSL;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In case you didn't know, a RADIUS response is constructed from a
 * request (i.e. the request tells us the shared secret). A response is
 * just a code, the original packet and some attributes.
 * 
 */
public class RadiusResponse {
    int code;
    int id;
    Hashtable attribs;
    Object associatedpacket;
    private static final SecureRandom saltRandom = new SecureRandom();

    public RadiusResponse(int radiuscode, int packetid) {
        code = radiuscode;
        id = packetid;
        attribs = new Hashtable();
        associatedpacket = null;
    }

    public RadiusResponse(int packetid) {
        // no code yet, set later via setCode
        this(0, packetid);
    }

    public void setCode(int newcode) {
        code = newcode;
    }

    public void addAttribute(int type, byte[] data) {
        Integer key = new Integer(type);

        Vector list = null;
        if (null == (list = (Vector)attribs.get(key))) {
            list = new Vector();
            attribs.put(key, list);
        }
        list.addElement(data);
    }

    /**
     *Generate a radius response from our internal reprensentation.
     */
    public byte[] createResponsePacket(RadiusPacket request, byte[] sharedSecret, boolean signed) {
        byte[] signature = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Integer k80 = null;

        if (signed)
        {
            Vector signatures = (Vector)attribs.get(k80 = new Integer(EAPHandler.ATTR_MSG_AUTHENTICATOR));
            if (null == signatures) {
                signatures = new Vector();
                attribs.put(k80, signatures);
            }
            signatures.removeAllElements();
            signatures.addElement(signature);
        }

        byte[] data = RadiusPacket.makeAttrBuffer(attribs);
        byte[] response = new byte[(20 + data.length)];
        byte[] response_sharedsecret = new byte[(response.length + sharedSecret.length)];
        byte[] response_digest = new byte[16];
        byte[] digest = new byte[16];

        response[0] = (byte)(0xff & code);
        response[1] = (byte)(0xff & id);
        response[2] = (byte)(0xff & (0xffff & response.length) >> 8);
        response[3] = (byte)(0xff & response.length);
        System.arraycopy(request.data, 4, response, 4, 16);
        System.arraycopy(data, 0, response, 20, data.length);

        // if the requesting radius set a signature, then have one
        if (signed) {
            OpenSSL os = new OpenSSL();
            os.hmacmd5(sharedSecret, sharedSecret.length, response, response.length, digest);

            ((Vector)attribs.get(k80)).setElementAt(digest, 0);
            data = RadiusPacket.makeAttrBuffer(attribs); // regenerate attributes with the digest
            System.arraycopy(data, 0, response, 20, data.length);
        }

        System.arraycopy(response, 0, response_sharedsecret, 0, response.length);
        System.arraycopy(sharedSecret, 0, response_sharedsecret, response.length, sharedSecret.length);

        OpenSSL os = new OpenSSL();
        os.md5(response_sharedsecret, response.length + sharedSecret.length, response_digest);
        System.arraycopy(response_digest, 0, response, 4, 16);
        return response;
    }

    private void addMppeKey(byte[] mppekey, byte[] sharedSecret, byte[] requestAuthenticator, boolean sendkey) {
        // the vendor specific attribute carrying the encrypted key
        byte data[] = new byte[56];
        byte b[] = new byte[48];

        /* build the key data buffer */
        // radius vendor id = 311
        int vendorId = 311;
        data[0] = (byte)0;
        data[1] = (byte)0;
        data[2] = (byte)1;
        data[3] = (byte)55;
        data[4] = sendkey ? RadiusPacket.MS_MPPE_SEND_KEY : RadiusPacket.MS_MPPE_RECV_KEY;
        data[5] = (byte)52; // grand total length

        // random salt, high bit set, low bit 1 for the send key so the two keys' salts differ
        int salt_seq = (saltRandom.nextInt() & 0xfffe) | (sendkey ? 1 : 0);
        salt_seq |= 0x8000;
        data[6] = (byte)(0xff & (salt_seq >> 8));
        data[7] = (byte)(0xff & salt_seq);

        b[0] = (byte)32; // mppe-key-len

        // the key follows the length byte, the rest is zero padded
        System.arraycopy(mppekey, 0, b, 1, 32);
        for (int i = 33; i < 48; ++i)
            b[i] = (byte)0;

        byte md5[] = new byte[16];
        byte md5_secret[] = new byte[16];
        byte md5_input[] = new byte[requestAuthenticator.length + sharedSecret.length + 2];
        byte tmp_rand[] = new byte[sharedSecret.length + 16];

        System.arraycopy(sharedSecret, 0, tmp_rand, 0, sharedSecret.length);

        // the first block hashes { secret, request authenticator, salt }
        System.arraycopy(sharedSecret, 0, md5_input, 0, sharedSecret.length);
        System.arraycopy(requestAuthenticator, 0, md5_input, sharedSecret.length, requestAuthenticator.length);
        md5_input[sharedSecret.length + requestAuthenticator.length] = (byte)(0xff & salt_seq >> 8);
        md5_input[sharedSecret.length + requestAuthenticator.length + 1] = (byte)(0xff & salt_seq);

        // and view it as n mpk-lenth blocks from 0 --> 48 stepping in 16s
        for (int i = 0; i < 48 / 16; ++i) {
            byte[] md5_b = (0 == i) ? md5_input : tmp_rand;

            // later blocks hash { secret, previous cipher block }
            if (0 != i) {
                System.arraycopy(md5, 0, md5_b, sharedSecret.length, 16);
            }

            OpenSSL os = new OpenSSL();
            os.md5(md5_b, md5_b.length, md5_secret);

            for (int j = 0; j < 16; j++) {
                md5[j] = (byte)(b[16 * i + j] ^ md5_secret[j]);
                data[8 + 16 * i + j] = md5[j];
            }
        }
        addAttribute(RadiusPacket.RADIUS_ATTR_VENDOR_SPECIFIC, data);
    }

    /** add the send & recv key to attribs for the radius response */
    public void addMppeKeys(EAPState state, byte[] sharedSecret, byte[] requestAuthenticator) {

        addMppeKey(state.getMpperecvkey(), sharedSecret, requestAuthenticator, false);
        addMppeKey(state.getMppesendkey(), sharedSecret, requestAuthenticator, true);
    }

    /**
    * The orignial radius packet we got this response from, annotated here in case we need to reuse it later.
    */

    public Object getAssociatedpacket() {
        return associatedpacket;
    }

    public void setAssociatedpacket(Object originalreq) {
        associatedpacket = originalreq;
    }
}
