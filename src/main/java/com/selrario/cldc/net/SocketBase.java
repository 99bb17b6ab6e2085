/*
 * Shared state and helpers for the socket types: one native descriptor sd, a timeout passed to
 * native reads, connects and accepts, and checks run before native calls. One of the construct
 * methods must set sd first. close destroys sd and sets it to -1, which checkOpen rejects, so
 * later guarded calls throw instead of reaching native code with a dead descriptor.
 */
package com.selrario.cldc.net;

import com.selrario.cldc.linux.NetInterface;
import com.selrario.cldc.util.Log;

class SocketBase extends UnixNativeSocket {
	
	protected int timeout = 20000;
	protected int sd = 999;
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
	protected final synchronized void construct() throws SocketException{
		try{
			sd = createSocketState();
			if(sd == -1) throw new SocketException("failed to create socket (-1 returned from native call)");
		}catch (NullPointerException e){
			exitOnNullPointer(e);
		}
		
	}
	
	protected final synchronized void constructDatagram() throws SocketException {
		try {
			sd = createDatagramSocketState();
			if(sd == -1) throw new SocketException("failed to create datagram socket (-1 returned from native call)");
		}catch (NullPointerException e){
			exitOnNullPointer(e);
		}
	}
	
	protected final synchronized void constructUnixDomainDatagram() throws SocketException {
		try{
			sd = createUnixDomainDatagramSocketState();
			if(sd == -1) throw new SocketException("failed to create unix domain datagram socket (-1 returned from native call)");
		}catch (NullPointerException e){
			exitOnNullPointer(e);
		}
	}

	protected synchronized int getSocketDescriptor() {
		return sd;
	}
	
	public void bindToInterface(NetInterface iface) throws SocketException {
		try{
			int ret = nativeBindToDevice(sd,iface.getDeviceName());
			if(ret != 0) throw new SocketException("couldn't bind socket to interface " + iface.getDeviceName() + " errno is: " + (-ret));
		}catch(NullPointerException e){
			exitOnNullPointer(e);
		}
	}

	/**
	 * Adopts a descriptor created elsewhere, with no native call or check.
	 */
	final synchronized void construct(int sd){
			this.sd = sd;
	}
	
	public void finalize(){
	}
	
	public synchronized void close(){
		// Guarding on sd >= 0 makes repeated close calls harmless.
		if( sd >= 0 ) { 
			destroy(sd);
			sd = -1;
		}
	}

	/**
	 * Formats an int, high byte first, as a dotted quad. For example, 0xC0A80001 yields octets
	 * 192, 168, 0 and 1, giving 192.168.0.1.
	 */
	protected String ip2str(int ip) {
		StringBuffer ipstr = new StringBuffer("");
		  for(int n=3 ; n>=0 ; n--){
			int octet = 0xff & (ip >> (n*8));
			if(n < 3)
				ipstr.append(".");
			
			ipstr.append(octet);
		  }
	   return ipstr.toString();
	}
	
	private void debug(String s){
	}

	public synchronized void checkOpen() throws SocketException {
		if(sd == -1) throw new SocketException("socket closed");
	}

	protected void checkSizes(byte[] data, int length,String str) throws SocketException {
		// Rejects a length larger than the buffer, an empty buffer and a length under 1, so native
		// code is never asked to go past the end of data.
		if(data.length < length) {
			throw new SocketException("number of bytes (" + data.length + ") to " + str + " is greater than supplied buffer (" + length);
		}
		if(data.length < 1) {
			throw new SocketException("buffer length (" + data.length + ") cannot be less than 1");
		}
		if(length < 1) {
			throw new SocketException("bytes to "+ str + " (" + length + ") cannot be less than 1");
		}
		
	}

	/**
	 * Logs at emergency level, then ends the process with status 1. The finally block makes sure
	 * of the exit even if logging itself throws.
	 */
	protected void exitOnNullPointer(NullPointerException e){
		try {
			Log.emergency("SocketBase",e);
		} finally {
			System.exit(1);
		}	
	}
}
