/*
 * Wraps a native buffer object from the cldcnative library, held as an int handle. One of the
 * create methods must run first to set that handle. read, write, pending and free then pass it to
 * their native calls.
 */
package com.selrario.cldc.ssl;

public class BIO
{
    static { System.loadLibrary("cldcnative"); }
    /**
     * Zero until a create method runs. SSLMem passes its ssl handle to createBIOFSSL, which stores
     * a buffer layered on that SSL object.
     */
    private int bio = 0;

    public int getCPointer()
    {
        return bio;
    }

    public void createBIOSMem()
    {
        bio = nativeCreateBIOSMem();
    }

    public void createBIOFSSL(int context)
    {
        bio = nativeCreateBIOFSSL(context);
    }

    public int read(byte data[], int len)
    {
        return nativeRead(bio, data, len);
    }

    public void write(byte data[], int len)
    {
        nativeWrite(bio, data, len);
    }

    public int pending()
    {
        return nativePending(bio);
    }

    public void free()
    {
        nativeFree(bio);
    }

    private native int nativeCreateBIOSMem();

    private native int nativeCreateBIOFSSL(int context);

    private native int nativeRead(int biop, byte data[], int len);

    private native void nativeWrite(int biop, byte data[], int len);

    private native int nativePending(int biop);

    private native void nativeFree(int biop);
}
