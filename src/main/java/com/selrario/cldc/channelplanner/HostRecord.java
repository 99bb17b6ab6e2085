/*
 * Holds one host AP's identity and radio settings, copied from a WirelessNeighborhoodRecord by
 * update, plus a neighborhood table for its neighbor entries.
 */
package com.selrario.cldc.channelplanner;

import java.util.Hashtable;

/**
 * encapsulates neighbor AP record for a single host AP.
 */
class HostRecord {

	private String host_ip;
	private String host_name;
	private String host_band;
	private int host_channel;
	private Hashtable neighborhood;
	
	public HostRecord() {
		// The table starts empty and neighborhood() hands out this same instance, so callers fill
		// it directly.
		neighborhood = new Hashtable(16);
	}
	
	/**
	 * Overwrites all four host fields each time and leaves the neighborhood table untouched.
	 */
	public void update(WirelessNeighborhoodRecord rec) {
		host_ip = rec.getHostIP();
		host_name = rec.getHostName();
		host_channel = rec.getHostRadioChannel();
		host_band = rec.getHostRadioBand();		
	}

	public int channel() {
		return host_channel;
	}
	
	public String ip() {
		return host_ip;
	}

	public String name() {
		return host_name;
	}
	
	public String band() {
		return host_band;
	}

	public Hashtable neighborhood() {
		return neighborhood;
	}	
}
