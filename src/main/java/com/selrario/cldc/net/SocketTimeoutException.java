package com.selrario.cldc.net;

public class SocketTimeoutException extends SocketException {
	
	/**
	 * Thrown when a socket timeout expires, used when receive times out.
	 * 
	 */

	public SocketTimeoutException(String msg) {
		super(msg);
	}

}
