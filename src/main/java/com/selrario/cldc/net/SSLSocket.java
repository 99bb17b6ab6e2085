/*
 * Stream socket that reads and writes through an SSL object bound to its descriptor. The handshake
 * is deferred until the first read or write, where finalizeConnection runs it once. It calls
 * ssl.accept for sockets built from an accepted descriptor and ssl.connect for sockets created
 * fresh. For the fresh form, connect must therefore come before any read or write, so that the TCP
 * link exists when the handshake starts.
 */
package com.selrario.cldc.net;

import com.selrario.cldc.ssl.SSL;
import com.selrario.cldc.ssl.SSLSessionContext;

public class SSLSocket extends Socket {
	SSL ssl;
	SSLSessionContext ctx;
	boolean shouldAccept;
	boolean accepted;
	boolean shouldConnect;
	boolean connected;
	
	public SSLSocket(SSLSessionContext ctx,int sd) throws SocketException {
		super(sd);
		try {
			this.ssl = new SSL(ctx);
			ssl.setFd(sd);
			this.ctx = ctx;
			shouldAccept = true;
			accepted = false;
			shouldConnect = false;
			connected = false;
		} catch (NullPointerException e){
			exitOnNullPointer(e);
		}
	}
	
	
	public SSLSocket(SSLSessionContext ctx) throws SocketException {
		super();
		try {
			this.ssl = new SSL(ctx);
			// sd here is the new descriptor that Socket() set through construct.
			ssl.setFd(sd);
			this.ctx = ctx;
			shouldAccept = false;
			accepted = false;
			shouldConnect = true;
			connected = false;
		} catch (NullPointerException e){
			exitOnNullPointer(e);
		}

	}
	
	public SSL getSSL(){
		return ssl;
	}
	
	/**
	 * Synchronized, so concurrent first reads and writes cannot both see the flag as unset and run
	 * the handshake twice.
	 */
	private synchronized void finalizeConnection() throws SocketException{
		if(shouldAccept && !accepted){
			ssl.accept();
			accepted = true; 	
		}else if(shouldConnect && !connected){
			ssl.connect();
			connected = true;
		}
			
	}
	
	/* (non-Javadoc)
	 * @see com.selrario.cldc.net.Socket#read(byte[], int)
	 */
	public int read(byte[] data, int length) throws SocketException {
		checkSizes(data,length,"read");
		checkOpen();
		finalizeConnection();
		int ret = ssl.read(this,data,length);
		if(ret < 0){
			ctx.printErrors();
			throw new SocketException("SSL read error:" + ret);
		} else 
			return ret;
	}
	

	/* (non-Javadoc)
	 * @see com.selrario.cldc.net.Socket#write(byte[], int)
	 */
	public int write(byte[] data, int length) throws SocketException {
		checkSizes(data,length,"write");
		checkOpen();
		finalizeConnection();
		int ret = ssl.write(this,data,length);
		// A short write counts as an error, so callers get either the full length or an exception.
		if(ret != length){
			throw new SocketException("SSL write error:" +ret);
		} else 
			return ret;
	}
	
	public void setTimeout(int timeout){
		ssl.setTimeout(timeout);
	}
	
	private void debug(String message){
	}
	
	public void close(){
		// The SSL layer is closed while its descriptor is still open. super.close then destroys
		// the descriptor.
		ssl.close();
		super.close();
	}

}
