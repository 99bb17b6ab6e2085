/*
 * Listening socket whose accept wraps each plain accepted connection in a server-mode SSLSocket.
 * The SSL handshake runs later, on that socket's first read or write.
 */
package com.selrario.cldc.net;

import com.selrario.cldc.ssl.SSL;
import com.selrario.cldc.ssl.SSLSessionContext;

public class SSLServerSocket extends ServerSocket{
	SSL ssl;
	SSLSessionContext ctx;
	boolean isClient;
	boolean isHandshook;

	public SSLServerSocket(SSLSessionContext ctx) throws SocketException {
		super();
		try {
			this.ssl = new SSL(ctx);
			this.ctx = ctx;
		} catch(NullPointerException e){
			exitOnNullPointer(e);
		}
		
	}
	
	public Socket accept() throws SocketTimeoutException, SocketException{
		try {
			Socket newSocket = super.accept();
			// Reuses the accepted descriptor. The SSLSocket(ctx, sd) constructor marks the new
			// socket to run ssl.accept.
			return new SSLSocket(this.ctx,newSocket.sd);
		} catch(NullPointerException e){
			exitOnNullPointer(e);
			return null;
		}
	}
}
