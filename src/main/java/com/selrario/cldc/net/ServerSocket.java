package com.selrario.cldc.net;

/**
 * 
 * Simple Socket for accepting unencrypted TCP/IP connections.
 */
public class ServerSocket extends SocketBase {
	
	int CONNECTION_BACKLOG = 5;
	
	int port = 0;
	
	/** 
	 * Create a server socket for IP
	 * 
	 * @throws SocketException 
	 */
	public ServerSocket() throws SocketException {
		construct();
	}
	
	public void listen(int port) throws SocketException{
		try {
			checkOpen();
			if(nativeBind(sd,port) != 0){
				close();
				throw new SocketException("couldn't bind to port: " + port);
			}
			if(nativeListen(sd,CONNECTION_BACKLOG) != 0){
				close();
				throw new SocketException("couldn't start listening on port: " + port);
			}
			this.port = port;
			
		}catch(NullPointerException e){
			exitOnNullPointer(e);
		}
	}
	

	/**
	 * Listen for an incoming connection.
	 * returns a Socket for the new connection
	 * 
	 * @throws SocketException
	 */
	public Socket accept() throws SocketException, SocketTimeoutException {
		try{
			if( port == 0 ) throw new SocketException("cannot accept before listening on a port");
			checkOpen();
			int sockfd = nativeAccept(sd,timeout);
			if(sockfd < 0 ) {
				if(isEINTR(sockfd)) throw new SocketTimeoutException("timed out waiting for accept");
				throw new SocketException("error attempting to accept connections");
			}
			
			return new Socket(sockfd);
			
		} catch (NullPointerException e) {
			exitOnNullPointer(e);
			return null;
		}
	}

}
