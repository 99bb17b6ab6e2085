package com.selrario.cldc.orchestrator;

import com.selrario.cldc.linux.NetInterface;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.UDPDatagramSocket;
import com.selrario.cldc.util.Log;

public class AdminInterface extends NetInterface {

	/** our admin interface name */
	private final String name;

	/** our ip address */
	private String ipAddress;

	/** our mac address */
	private final String macAddress;

	/** address used for the general purpose of sending broadcast messages */
	private static final String GENERAL_BROADCAST = "255.255.255.255";

	/**
	 * our broadcast socket.
	 * 
	 */
	private UDPDatagramSocket broadcastSocket;

	/**
	 * Construct a AdminInterface object with name.  A mac and ip address 
	 * are dependent on Linux for discovering.  We try repeatedly to 
	 * discover those values.
	 */
	public AdminInterface(String adminInterfaceName) {
		name = adminInterfaceName;
		// The constructor blocks, with no limit, until both the IP and the MAC address have been
		// read.
		ipAddress = waitForIpAddr(name);
		macAddress = waitForMacAddr(name);
	}

	/**
	 * get the name of the admin interface
	 * @return the name of the admin interface
	 */
	public String getDeviceName() {
		return name;
	}
	
	/** trivial so we don't have a long string */
	private void debug(String s) {
		Log.debug("AdminInterface",s);
	}

	/** 
	 * check to see if our IP address has changed.  reads the current address 
	 * of the interface and stores it if it differs from the known one.
	 * @return whether an address changed on our device.
	 **/ 
	public boolean addressChanged() { 
		String newAddr = waitForIpAddr(name);
		// waitForIpAddr never returns null, so equals is always called on a real string.
		if (newAddr.equals(ipAddress)) 
			return false;
		else {
			ipAddress = newAddr;
			return true;
		}
	}
	
	/**
	 * this routine causes us to keep trying to read the ip address from 
	 * the interface until we succeed in our read.
	 * @param nicCardName {@link String String} label name for the nic 
	 * card we are trying to get the information for.
	 */
	private String waitForIpAddr(String nicCardName) { 
		int counter = 0;
		String ipAddr = null;
		while (true) {
			ipAddr = getIPAddress(nicCardName);
			if (ipAddr != null) 
				return ipAddr;
			else 
				counter += 1;
			// After the 4th failed read, the counter resets and the loop pauses 3 s. One cycle is
			// 3 reads 10 ms apart, then a 3000 ms wait: about 3.03 s per 4 reads.
			if (counter > 3) {
				counter = 0;
				pause();
			} else {
				try {
					// An interrupt during the short sleep is ignored and the loop continues.
					Thread.sleep(10L);
				} catch (Exception e) {	
				}
			}
		}
	}

	/**
	 * waitForMacAddr keeps trying to read the mac address for the interface.
	 * After a few quick tries we pause for a long time.  This procedure is 
	 * repeated until a mac address is found.
	 * @param nicCardName {@link String String} label of the nic card we are trying 
	 * to obtain the hardware address for.
	 */
	private String waitForMacAddr(String nicCardName) { 
		int counter = 0;
		String macAddr = null;
		while (true) {
			macAddr = getHardwareAddress(nicCardName);
			if (macAddr != null) 
				return macAddr;
			else 
				counter += 1;
			if (counter > 3) {
				counter = 0;
				pause();
			} else {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {	
				}
			}
		}
	}
		
	/**
	 * synchronized pause method.  This comes into play if the address 
	 * discovery failed.
	 */
	private synchronized void pause() {	
		try {
			// wait releases this object's monitor. Other synchronized methods such as ipAddress
			// and shutdown can run during the pause. Nothing notifies, so the pause normally lasts
			// the full 3 s.
			this.wait(3000);
		} catch (InterruptedException e) {
			// An interrupt only shortens the pause; the address loop keeps going.
			error(e);
		}
	}

	/* trivial so we don't have to have really long strings */
	private void error(Exception e) {
		Log.error("AdminInterface",e);
	}

	/** 
	 * this routine returns the mac address we found for the admin interface
	 * @return the mac address of the admin interface
	 */
	public String macAddress() {
		return macAddress;
	}

	/** return the IP address for interface.
	  @return ip address string of the IP address associated with the device
	 */
	public synchronized String ipAddress() {
		if (ipAddress == null) 
			waitForIpAddr(name);
		return ipAddress;
	}

	/**
	 * Get the mask for the network associated with this interface
	 * @return netmask of the admin interface
	 */
	public String netmask() {
		return getNetmask(name);
	}

	/**
	 * lock this down and sequentialize the 
	 * setup of a broadcast socket on the admin interface
	 * @exception SocketException an error was encountered during the setup
	 */
	private synchronized void setupBroadcastSocket()
	throws SocketException {
		// Created once, on first use. Synchronized so concurrent first broadcasts share one
		// socket.
		if (broadcastSocket == null) {
			broadcastSocket = new UDPDatagramSocket();
			broadcastSocket.enableBroadcast(); 
		}
	}

	/** 
	 * broadcast a message on the interface
	 * @param data byte array to be sent.  this is not tested for a 
	 * protocol size restriction.  if it's too long the send will fail
	 * @param port the port the message will be sent to
	 * @exception SocketException the broadcast failed
	 */
	public synchronized void broadcast(byte[] data,int port) 
	throws SocketException {
		setupBroadcastSocket();
		broadcastSocket.sendTo(data,GENERAL_BROADCAST,port);
	}
	
	/**
	 * close the broadcast socket if it's open
	 */
	public synchronized void shutdown() {
		if (broadcastSocket != null) {
			broadcastSocket.close();
			// Cleared so a later broadcast builds a new socket.
			broadcastSocket = null;
		}
	}
}
