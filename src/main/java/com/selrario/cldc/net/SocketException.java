package com.selrario.cldc.net;

public class SocketException extends Exception{

	
	/** 
	 * Exception thrown when a socket based error occurs.
	 * 
	 */
	public SocketException() {
		super();
	}
	
	public SocketException(String msg){
		super(msg);
	}

}
