/*
 * Plain TCP stream socket built on the native calls inherited through SocketBase. The public
 * constructor creates a new descriptor for connect. The package constructor wraps a descriptor
 * returned by ServerSocket.accept. read and write first check the buffer and the open state, then
 * map native error codes to SocketException or SocketTimeoutException.
 */
package com.selrario.cldc.net;

/**
 * 
 * Simple class for creating unencrypted TCP/IP connections.
 * 
 */
public class Socket extends SocketBase {

	/** 
	 * Create a Socket for IP
	 * @throws SocketException 
	 */
	public Socket() throws SocketException {
		super();
		construct();
	}
	
	Socket(int sd){
		super();
		construct(sd);
	}
	
	public void connect(String addr,int port) throws SocketException {
		try{
			checkOpen();
			int ret = nativeConnect(this.sd,addr,port,timeout);
			// This is checked before the generic failure, so an interrupted connect is reported as
			// a timeout.
			if(isEINTR(ret)) {
				throw new SocketTimeoutException("timed out connecting");	
			}
			if(ret < 0) throw new SocketException("connection failed");
		} catch (NullPointerException e) {
			exitOnNullPointer(e);
		}	
	}

	public int read(byte[] data, int length) throws SocketException {
		try{
			checkSizes(data,length,"read");
			checkOpen();
			int status = nativeRead(this.sd,data,length,timeout);
			// A broken pipe closes the socket and returns 0, which callers such as HTTPClient
			// treat as end of stream. Any later read then fails checkOpen.
			if(isEPIPE(status)) {
				close(); 
				status = 0; // if we get a sigpipe indicate that connection is dead
			}
			if(status < 0) {
				// Both codes are reported as a timeout. Every other negative status is a plain
				// read error.
				if(isEAGAIN(status) || isEINTR(status)) throw new SocketTimeoutException("timed out during read");
				throw new SocketException("error during read");
			}
				
			return status;
		} catch (NullPointerException e){
			exitOnNullPointer(e);
		}
		return 0;
	}

	public int write(byte[] data, int length) throws SocketException {
		try {
			checkSizes(data,length,"write");
			checkOpen();
			int sent = nativeWrite(this.sd,data,length);
			if(sent <= 0)throw new SocketException("error during write");
			return sent;
		} catch (NullPointerException e){
			exitOnNullPointer(e);
			return 0;
		}
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;  
	}
	
	private void debug(String string) {
	}


	
}
