package com.selrario.cldc.ssl;

/**
 * Native digest helpers with no state. No digest length is passed, so callers size the array
 * themselves: 16 bytes for MD5, MD4 and HMAC-MD5.
 */
public class OpenSSL
{
    static { System.loadLibrary("cldcnative"); }
    /**
     * Compute the MD5 digest for the given source.
     *
     * @param source the source bytes
     * @param srclen the length of the source
     * @param digest the digest string
     */
    public native void md5(byte source[], int srclen, byte digest[]);

    /**
     * Compute the MD4 digest for the given source.
     *
     * @param source the source bytes
     * @param srclen the length of the source
     * @param digest the digest string
     */
    public native void md4(byte source[], int srclen, byte digest[]);

    /**
     * Compute the HMAC-MD5 keyed digest for the given source.
     *
     * @param key the key bytes
     * @param keylen the length of the key bytes
     * @param source the source bytes
     * @param srclen the length of the source
     * @param digest the digest bytes
     */
    public native void hmacmd5(byte key[], int keylen, byte source[], int srclen, byte digest[]);

}
