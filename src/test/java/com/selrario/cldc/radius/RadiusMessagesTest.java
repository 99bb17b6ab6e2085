/*
 * Unit checks on how RadiusPacket, RadiusResponse, EAPState, PEAPPacket and PEAPMethod read and
 * build messages, from byte arrays in memory without any network.
 */
package com.selrario.cldc.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrario.cldc.net.Datagram;

import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** RADIUS, EAP and PEAP messages as the server reads and writes them */
public class RadiusMessagesTest {

    @Test
    public void requestKeepsItsSourcePort() {
        Datagram d = new Datagram(new byte[20]);
        d.setPort(1645);
        // The source port set on the datagram must survive into the packet built from it.
        assertEquals(1645, new RadiusPacket(d).getPort());
    }

    @Test
    public void messageAuthenticatorCheckedBeforeAnyOtherLookup() throws Exception {
        // The 16 bytes from offset 29 to the end start as zeros and are the field the signature is
        // written into.
        byte[] request = { 1, 5, 0, 45, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                1, 7, 'a', 'l', 'i', 'c', 'e', 80, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec("secret".getBytes(), "HmacMD5"));
        byte[] signature = hmac.doFinal(request);
        System.arraycopy(signature, 0, request, 29, 16);
        // The signature was computed with the field zeroed and then stored in it, so matching it
        // means computeRequestAuthenticator zeroes the field itself before hashing.
        assertArrayEquals(signature, new RadiusPacket(new Datagram(request)).computeRequestAuthenticator("secret".getBytes()));
    }

    @Test
    public void sendAndReceiveKeysHaveTheirOwnSalts() {
        EAPState state = new EAPState("s".getBytes(), new Hashtable());
        state.setMpperecvkey(new byte[32]);
        state.setMppesendkey(new byte[32]);
        for (int i = 0; i < 20; i++) {
            RadiusResponse response = new RadiusResponse(RadiusServer.ACCESS_ACCEPT, 5);
            response.addMppeKeys(state, "secret".getBytes(), new byte[16]);
            Vector keys = (Vector) response.attribs.get(RadiusPacket.RADIUS_ATTR_VENDOR_SPECIFIC);
            byte[] recv = (byte[]) keys.elementAt(0), send = (byte[]) keys.elementAt(1);
            // Bytes 6 and 7 of each vendor attribute are read as a big-endian 16-bit salt, e.g.
            // 0x81 and 0x02 give 0x8102, and receive and send must differ in each of 20 responses.
            assertNotEquals((0xff & recv[6]) << 8 | (0xff & recv[7]), (0xff & send[6]) << 8 | (0xff & send[7]));
        }
    }

    @Test
    public void peapVersionIsTheLowThreeFlagBits() {
        // A flag byte of 0x01 must give version 1.
        assertEquals(1, new PEAPPacket(new byte[] { 0x01 }).getVersion());
    }

    @Test
    public void emptyPeapResponseInsideTheTunnelFails() {
        EAPState state = new EAPState("s".getBytes(), new Hashtable());
        state.setState(EAPState.EAP_STATE_PEAP_REQUEST_PHASE2);
        // With the state in PEAP phase 2, a response whose data is a single zero byte must yield
        // the EAP failure code.
        assertEquals(EAPHandler.EAP_CODE_FAILURE, new PEAPMethod(null, "alice".getBytes(), "secret".getBytes())
                .doPeapResponse(new EAPPacket(2, 25, (byte) 7, new byte[] { 0 }), state, new RadiusResponse(7), new byte[16]));
    }
}
