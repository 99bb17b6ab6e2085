/*
 * Builds a native DES key schedule from the key bytes and encrypts in ECB mode with it. The native
 * state is released when the object is finalized.
 */
package com.selrario.cldc.ssl;

public class DES
{
    static { System.loadLibrary("cldcnative"); }
    protected int pkeys = 0;

    public DES(byte key[])
    {
        pkeys = init(key, key.length);
    }

    public DES(byte key[], int off, int len)
    {
        // Copies the slice so init gets an array exactly len long; for example, off 2 and len 8
        // take key[2] through key[9].
        byte[] newkey = new byte[len];
        System.arraycopy(key, off, newkey, 0, len);
        pkeys = init(newkey, newkey.length);
    }

    public void encrypt(byte in[], byte out[])
    {
        ecbencrypt(pkeys, in, out);
    }

    public void encrypt(byte in[], int off, int len, byte out[])
    {
        byte[] newin = new byte[len];
        // Only the input slice is copied; out goes to the native call as given.
        System.arraycopy(in, off, newin, 0, len);
        ecbencrypt(pkeys, newin, out);
    }

    protected void finalize() throws Throwable
    {
        // A zero handle from init skips the native free.
        if (0 != pkeys)
            free(pkeys);
    }

    private native int init(byte key[], int klen);

    private native void ecbencrypt(int pkey, byte in[], byte out[]);

    private native void free(int pkey);
}
