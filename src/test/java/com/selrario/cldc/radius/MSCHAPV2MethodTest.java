/*
 * Checks MSCHAPV2Method's DES key expansion, authenticator response and challenge generation
 * against fixed byte vectors. DES from the ssl package does the block encryption, and bytes turns
 * the hex vectors into fixed-length arrays.
 */
package com.selrario.cldc.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrario.cldc.ssl.DES;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

/** the vectors of RFC 2759 section 9.2 */
public class MSCHAPV2MethodTest {

    private static byte[] bytes(String hex, int length) {
        // The leading 01 keeps BigInteger from dropping leading zero bytes or adding a sign byte;
        // it is skipped below.
        byte[] b = new BigInteger("01" + hex, 16).toByteArray();
        byte[] out = new byte[length];
        // Copies after the marker byte and zero-pads on the right, so bytes("00AB", 3) goes
        // 0x0100AB, then [01, 00, AB], then [00, AB, 00].
        System.arraycopy(b, 1, out, 0, Math.min(length, b.length - 1));
        return out;
    }

    private static final byte[] PASSWORD_HASH = bytes("444538ACA1D5C71E2B88E081E5788586", 16);
    private static final byte[] NT_RESPONSE = bytes("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF", 24);

    @Test
    public void ntResponseFromTheParityExpandedKeys() {
        // The 16-byte hash padded to 21 bytes gives three 7-byte pieces at offsets 0, 7 and 14.
        byte[] key = bytes("444538ACA1D5C71E2B88E081E5788586", 21);
        byte[] challenge = bytes("D02E4386BCE91226", 8);
        byte[] response = new byte[24];
        for (int i = 0; i < 3; i++) {
            byte[] block = new byte[8];
            // Each 7-byte piece is expanded by addParity into a DES key, and the three 8-byte
            // encryptions of the challenge form the 24-byte response.
            new DES(MSCHAPV2Method.addParity(key, i * 7)).encrypt(challenge, block);
            System.arraycopy(block, 0, response, i * 8, 8);
        }
        assertArrayEquals(NT_RESPONSE, response);
    }

    @Test
    public void authenticatorResponse() throws Exception {
        byte[] response = new MSCHAPV2Method(null, null, null).generateAuthenticatorResponse(PASSWORD_HASH,
                NT_RESPONSE, bytes("21402324255E262A28295F2B3A337C7E", 16),
                bytes("5B5D7C7D7B3F2F3E3C2C602132262628", 16), "User".getBytes());
        // The result is ASCII text: "S=" followed by 40 hex digits.
        assertEquals("S=407A5589115FD0D6209F510FE9C04566932CDA56", new String(response));
    }

    @Test
    public void twoChallengesToOneUserAtOnceDiffer() {
        MSCHAPV2Method method = new MSCHAPV2Method(null, "alice".getBytes(), null);
        // Twenty rounds, and every pair of challenges for the same user must differ.
        for (int i = 0; i < 20; i++)
            assertFalse(Arrays.equals(method.doChapChallenge((byte) 1, 26).getTypeData(),
                    method.doChapChallenge((byte) 1, 26).getTypeData()));
    }
}
