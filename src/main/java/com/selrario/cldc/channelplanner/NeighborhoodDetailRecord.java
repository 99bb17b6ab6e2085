package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.GenericRecord;

/**
 * Detailed information about a single neighborhood element.
 */
class NeighborhoodDetailRecord extends GenericRecord
{
	/**
	 * IP address of the host AP where the table entry was seen.
	 */
	public static final String HOST_IP = "ip";
	
	/**
	 * Mac address of the neighboring node as seen by the host
	 * in its neighborhood table.
	 */
	public static final String NEIGHBOR_MAC = "mac";
	
	/**
	 * Signal strength of the neighbor AP as heard by the host
	 * AP.
	 */
	public static final String SIGNAL_STRENGTH = "sig";
	
	/**
	 * Channel occupied by the neighbor AP.
	 */
	public static final String CHANNEL = "chan";
	
	/**
	 * Beacon interval of the neighbor
	 */
	public static final String	BEACON_INT = "b_int";
	
	/**
	 * AGE OF THE BEACON
	 */
	public static final String	BEACON_AGE = "b_age";
	
	/**
	 * RATE from the neighbor
	 */
	public static final String	RATE = "rate";
	
	/**
	 * SSID 
	 */
	public static final String	SSID = "ssid";
	
	/**
	 * Default constructor, creates an NDR with the supplied
	 * information.
	 *
	 */
	public 	NeighborhoodDetailRecord(String hostip, String mac, String ssid, int sig, int chan, 
			int beaconint, long beaconage, int rate)
	{
		// Every value is stored as a string under the short keys above. Numbers are converted with
		// ""+, so a signal of -65 is stored as "-65".
		field(HOST_IP, 		hostip);
		field(NEIGHBOR_MAC,	mac);
		field(SSID,			ssid);
		field(SIGNAL_STRENGTH, 	""+ sig);
		field(CHANNEL, 		""+ chan);
		field(BEACON_INT,		""+ beaconint);
		field(BEACON_AGE, 		""+ beaconage);
		field(RATE, 			""+ rate);
	}
	
	/* (non-Javadoc)
	 * @see com.selrario.cldc.DataPath.GenericRecord#typeName()
	 */
	public String typeName() {
		// Records of this class are identified by this type tag.
		return "NDR";
	}
}
