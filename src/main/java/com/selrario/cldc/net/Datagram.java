/*
 * Holds one UDP payload with its peer address and port. The receive constructor copies only the
 * first size bytes, but the send constructor keeps the caller's array as it is. Address and port
 * stay null and 0 until a socket's receive or the caller sets them.
 */
package com.selrario.cldc.net;

public class Datagram {
	
	byte[] buffer;
	int size;
	String address;
	int port;

	public Datagram(byte[] recvbuff, short size) {

		byte[] cpyBuff = new byte[size];
		System.arraycopy(recvbuff, 0, cpyBuff, 0, size);
		buffer = cpyBuff;
		this.size = size;
		this.address = null;
		port = 0;
	}

	public Datagram(byte[] sendBuf) {
		buffer = sendBuf;
		size = sendBuf.length;
		port = 0;
		address = null;
	}

	public byte[] getData() {
		return buffer;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Copies the peer address of another datagram, for example to reply to the sender of a
	 * received packet.
	 */
	public void setAddress(Datagram dg){
		this.address = dg.getAddress();
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public void setPort(Datagram dg){
		setPort(dg.getPort());
	}

	public int getLength() {
		return size;
	}

	public void setAddress(String destaddr) {
		this.address = destaddr;
	}

}
