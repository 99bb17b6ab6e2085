package com.selrario.cldc.ssl;

/**
 * SHA-1 hash operations
 */
public class SHA1
{
    static { System.loadLibrary("cldcnative"); }
    /**
     * Native hashing context made once by init and shared by every update and finale call.
     */
    protected int pctx = 0;
    
    /**
     * Initialize the SHA-1 engine.
     */
    public SHA1()
    {
        pctx = init();
    }
    
    /**
     * Update the SHA-1 digest with the source.
     *
     * @param source   the bytes to add to the digest
     * @param size      the number of bytes to add
     */
    public void update(byte source[], int size)
    {
        update(pctx, source, size);
    }

    /**
     * Compute the digest based on the previous source updates.
     *
     * @param digest the final digest
     */
    public void finale(byte [] digest) throws SSLParameterException
    {
        // SHA-1 output is 20 bytes, so smaller buffers are rejected before the native call writes
        // into them.
        if (digest.length < 20)
           throw(new SSLParameterException());
        finale(pctx, digest);
    }

    private native int init();
    private native void update(int pctx, byte [] source, int size);
    private native void finale(int pctx, byte [] digest);
}
