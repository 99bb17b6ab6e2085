/*
 * Datagram socket contract: send to a datagram's address and port, receive into a given buffer,
 * and close.
 */
package com.selrario.cldc.net;

public interface DatagramSocket {
	
	public void send(Datagram Dg) throws SocketException;
	
	public Datagram receive(byte data[]) throws SocketTimeoutException, SocketException;
		
	public void close();
}
