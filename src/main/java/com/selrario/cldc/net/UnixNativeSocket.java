package com.selrario.cldc.net;

/**
 * These are the native methods that are used by the some socket 
 * classes to manipulate underlying sockets.  The methods here
 * are ones that would not be used by any module other than 
 * the sockets that extend SocketBase.
 */
class UnixNativeSocket {
    static { System.loadLibrary("cldcnative"); }
               
    /**
     * Each create call returns an int handle. That handle is what the other calls take as sd, lsd
     * or udps.
     */
    native int createSocketState();
    /* Returns a reference to the socket structure to be included in the other socket methods. */                            
    
    native int createDatagramSocketState();
    /* Returns a reference to the datagram socket structure to be included in the other socket methods. */                            
    native int createUnixDomainDatagramSocketState();
    /* Returns a reference to the datagram socket structure to be included in the other socket methods. */                            
    
    native int nativeBind(int lsd, int port);
    /* Bind a socket to a port. */
    native int nativeLocalBind(int lsd, String name);
    /* Bind a Unix domain socket to a local name */
    
    native int nativeConnect(int lsd, String address, int port,int timeout);
    /* Connect a socket to a specified address and port. */
    
    native int nativeListen(int lsd, int backlog);
    /* Listen for other host connection requests. */
        
    native int nativeAccept(int sd, int timeout);
    /* Accept a connection from another host. */
    
    native int nativeSetBroadcast(int udps);
    /* Set up a socket to broadcast. */
    
    native int nativeBindToDevice(int sd, String device);
    /* Bind a socket to a device. */
    
    native int nativeSendTo(int udps, String ipAddress, int port, byte[] data, int dLength);
    /* Send some data to a given address. */
    native int nativeLocalSendTo(int udps, String name, byte[] data, int dLength);
    /* Send some data to a given unix domain datagram address. */
    
    native boolean isEAGAIN(int err);
    /* Make error code lookups invisible */
    native boolean isEPIPE(int err);
    /* Make error code lookups invisible */
    native boolean isEINPROGRESS(int err);
    /* Make error code lookups invisible */
    native boolean isEALREADY(int err);
    /* Make error code lookups invisible */
    native boolean isEINTR(int err);
    /* Make error code lookups invisible */
    native boolean isEWOULDBLOCK(int err);
    /* Make error code lookups invisible */
    native boolean isTCPIPERROR(int err);

    /**
     * Releases the handle. It must not be passed to any other call afterwards.
     */
    native void destroy(int sd);
    /* Close the socket */
    native int nativeRead(int sd, byte[] buffer, int length, int timeout);
    
    /**
     * Unlike nativeRead, this takes no timeout argument.
     */
    native int nativeWrite(int sd, byte[] buffer, int length);
    
    /**
     * Both receive calls return a long. UnixDatagramSocket reads the local variant's low 16 bits
     * as a signed length, where a negative value is an error code.
     */
    native long nativeReceiveFrom(int sd, byte[] buffer, int length);
    /* Read a datagram from the socket */
    native long nativeLocalReceiveFrom(int sd, byte[] buffer, int length);
    /* Read a unix domain datagram from the socket */
}
