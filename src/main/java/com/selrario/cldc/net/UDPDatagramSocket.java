/*
 * UDP socket bound at construction, with the no-argument form passing port 0 to the native bind.
 * receive unpacks the native result into size, port and address to build a Datagram. send forwards
 * a datagram's data, address and port to sendTo. A failed bind closes the descriptor before
 * throwing.
 */
package com.selrario.cldc.net;

import com.selrario.cldc.util.Log;

/**
 * Class for creating datagram sockets. This supports 
 * the exchange of unreliable messages without the
 * overhead of establishing a connection.
 * 
 */
public class UDPDatagramSocket extends SocketBase implements DatagramSocket {

	public UDPDatagramSocket() throws SocketException{
		this(0);
	}
	
	public UDPDatagramSocket(int port) throws SocketException{
		constructDatagram();
		try{
			if(nativeBind(sd,port) != 0){
				close();
				throw new SocketException("couldn't bind datagram socket to port " + port);
			}
		}catch(NullPointerException e){
			exitOnNullPointer(e);
		}
	}

	private void debug(String string) {
		Log.debug("DatagramSocket", string);
	}

	public int sendTo(byte[] sendbuff, String destAddr, int port) throws SocketException {
		try{
			int nsd = 0;
			if(sendbuff.length < 1){
				throw new SocketException("cannot send a datagram of size " + sendbuff.length);
			}
			try{
				checkOpen();
			} catch(SocketException e){
				throw new SocketException("datagram socket no longer open: " + destAddr + " port: " + port + " errno is: " + (-nsd));
			}
			// A negative result is taken as a negated errno and reported in the exception.
			int ret = nativeSendTo(this.sd,destAddr,port,sendbuff,sendbuff.length);
			if(ret < 0){
				throw new SocketException("couldn't send datagram to address: " + destAddr + " port: " + port + " errno is: " + (-ret));
			}
			return ret;
			
		} catch (NullPointerException e){
			exitOnNullPointer(e);
			return 0;
		}
	}
		
	private long receiveFrom(byte[] recvBuffer, int len) throws SocketException {
		try{
			short packet_sz = -1;
			int errno = 0;
			long packetInfo = 0L;
			while(packet_sz < 0){
					checkOpen();
					// The first 32 bits of the long contain the address the packet was received 
					// from, the next 16 bits contain the port number the packet was received
					// from, and the final 16 bits contain the number of bytes read.
					packetInfo = nativeReceiveFrom(sd, recvBuffer, len);
					// The low 16 bits, read as a signed short, are the byte count. A negative
					// value marks an error, and then the high 32 bits hold the negated errno.
					packet_sz = (short)packetInfo;
					errno = -(int)(packetInfo >> 32);
					if(packet_sz < 0) {
						throw new SocketException( "error during read in receiveFrom:" + errno);
					}
			}
			if(0 == packet_sz){
				debug("NULL datagram ");
			}
			return packetInfo;
		} catch(NullPointerException e){
			exitOnNullPointer(e);
			return 0L;
		}
	}

	public void enableBroadcast() throws SocketException {
		checkOpen();
		if(nativeSetBroadcast(sd) != 0){
			throw new SocketException("couldn't set socket into broadcast mode");
		}
	}

	public Datagram receive(byte[] data) throws SocketTimeoutException,SocketException {
		try{
			long packetInfo = receiveFrom(data,data.length);
			// The cast keeps the low 16 bits, the byte count, so the Datagram copies only the
			// bytes received.
			Datagram dg = new Datagram(data,(short)packetInfo);
			// Shifting right by 32 drops port and size, leaving the sender address for ip2str.
			int addr = (int)(packetInfo >> 32)&0xffffffff;
			// Bits 16 to 31 are the sender port, masked to the range 0 to 65535.
			dg.setPort((int)(packetInfo>>16)&0xffff);
			dg.setAddress(ip2str(addr));
			debug("Received datagram from ip ="+dg.getAddress()+":"+dg.getPort()+ " size = " + (packetInfo&0xffff));
			return dg;
		} catch(NullPointerException e){
			exitOnNullPointer(e);
			return null;
		}
	}
		
	/**
	 * The datagram must already carry an address and port, set by receive or by setAddress and
	 * setPort.
	 */
	public void send(Datagram dg) throws SocketException {
		sendTo(dg.getData(),dg.getAddress(),dg.getPort());
	}

	
	
}
