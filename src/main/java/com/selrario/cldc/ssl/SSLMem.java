/*
 * Runs the SSL engine over memory buffers instead of a socket. Bytes from the peer are written
 * into inBio, bytes for the peer are drained from outBio, and application data passes through
 * filterbio, which is layered on the SSL handle.
 */
package com.selrario.cldc.ssl;

public class SSLMem extends SSL
{
    private BIO inBio = new BIO();
    private BIO outBio;
    private BIO filterbio;

    public SSLMem(SSLSessionContext context)
    {
        super(context);
        inBio.createBIOSMem();
        outBio = new BIO();
        outBio.createBIOSMem();
        // Must come after super, which sets ssl; it binds both memory buffers to that handle.
        setBIO(ssl, inBio.getCPointer(), outBio.getCPointer());
        filterbio = new BIO();
        filterbio.createBIOFSSL(ssl);
    }

    private native void setBIO(int c, int inp, int outp);


    public int readPeerChannel(byte data[])
    {
        return outBio.read(data, data.length);
    }

    public int pending()
    {
        return outBio.pending();
    }

    public int read(byte peerData[], byte buf[])
    {
        // All of peerData goes in first; then up to buf.length bytes come out of the SSL layer,
        // and the native count is returned.
        inBio.write(peerData, peerData.length);
        return filterbio.read(buf, buf.length);
    }

    public void write(byte buf[])
    {
        filterbio.write(buf, buf.length);
    }
}
