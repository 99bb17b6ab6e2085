/*
 * Known-answer checks of the digests in OpenSSL, the SHA1 class and DES encryption, with hex and
 * unhex converting between byte arrays and the expected hex strings.
 */
package com.selrario.cldc.ssl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestCipherTest {
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Formatting a byte with %02x prints it unsigned, so -1 becomes ff and every byte gives
        // two lowercase digits.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] unhex(String h) {
        // An odd-length string drops its last digit, since the length is halved with integer
        // division.
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void md4Md5HmacMd5() {
        OpenSSL o = new OpenSSL();
        byte[] d = new byte[16];
        o.md4("abcXYZ".getBytes(), 3, d); // only the given length is hashed
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", hex(d)); // RFC 1320
        o.md5("abcXYZ".getBytes(), 3, d); // RFC 1321
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(d));
        o.hmacmd5("Jefe".getBytes(), 4, "what do ya want for nothing?".getBytes(), 28, d); // RFC 2202 case 2
        assertEquals("750c783e6ab0b503eaa86e310a5db738", hex(d));
    }

    @Test
    public void sha1() throws Exception {
        SHA1 s = new SHA1();
        s.update("ab".getBytes(), 2);
        // Only the given count is hashed, so the input is "ab" plus "c", i.e. "abc".
        s.update("cde".getBytes(), 1);
        byte[] d = new byte[20];
        s.finale(d); // FIPS 180 "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(d));
    }

    @Test
    public void desEcb() {
        byte[] out = new byte[8];
        new DES(unhex("133457799bbcdff1")).encrypt(unhex("0123456789abcdef"), out);
        assertEquals("85e813540f0ab405", hex(out));
        // The offset and length forms must ignore the leading zero byte of both key and input and
        // give the same block.
        new DES(unhex("00133457799bbcdff1"), 1, 8).encrypt(unhex("000123456789abcdef"), 1, 8, out);
        assertEquals("85e813540f0ab405", hex(out));
    }
}
