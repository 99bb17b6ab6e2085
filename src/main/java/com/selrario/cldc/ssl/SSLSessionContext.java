/*
 * Creates and owns a native context handle, from which SSL builds each connection. The
 * three-argument constructor also loads a PEM certificate and an RSA key into the context. It
 * throws the matching exception if either native load returns anything but 1.
 */
package com.selrario.cldc.ssl;

/**
 *
 * SSL session context
 *
 */
public class SSLSessionContext {
    static { System.loadLibrary("cldcnative"); }
    /**
     * peer mode
     */
    public static final int MODE_PEER = 0x3;
    
    /**
     * native pointer to the context from which ssl objects are created
     */
    private final int ctx;

    public SSLSessionContext(int mode)
    {
        // The mode goes straight to createContext; MODE_PEER is the only mode constant defined
        // here.
        ctx = createContext(mode);
    }

    /**
     * construct an instance using these parameters
     */
    public SSLSessionContext(int mode, String server_cert, String server_private_key) 
    throws InvalidCertificateException, InvalidPrivateKeyException {
    	ctx = createContext(mode);
    	// The certificate loads first, so a bad certificate is reported even when the key is also
    	// bad.
    	if (1 != useCertificateFile(server_cert, SSL.SSL_FILETYPE_PEM)) {
    		throw new InvalidCertificateException("invalid certificate: "+server_cert);
    	}
    	if (1 != useRSAPrivateKey(server_private_key, SSL.SSL_FILETYPE_PEM)) {
    		throw new InvalidPrivateKeyException("invalid RSA private key: "+server_private_key);
    	}
    }

    public native int createContext(int method);    
    
    public native void printErrors();
    
    /**
     * get context pointer
     * @return context pointer
     */
    public int getContextPtr() {
    	// SSL passes this pointer to its native createSSL for each connection.
    	return ctx;
    }

    public int useRSAPrivateKey(String f, int type) {
    	// Returns the native result unchanged; the three-argument constructor treats 1 as success.
    	return useRSAPrivateKey(ctx, f.getBytes(), f.length(), type);
    }

    public int useCertificateFile(String f, int type) {
    	return useCertificateFile(ctx, f.getBytes(), f.length(), type);
    }
        
    private native int useRSAPrivateKey(int c, byte v[], int len, int type);

    private native int useCertificateFile(int c, byte v[], int len, int type);
    
    public void close()
    {
    	// A zero handle skips the native close.
    	if (0 != ctx)
    		close(ctx);
    }

    private native void close(int c);

}
