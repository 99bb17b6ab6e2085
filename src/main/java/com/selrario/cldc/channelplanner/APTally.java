package com.selrario.cldc.channelplanner;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A node is every AP in the network which we have data for, and it's neighbors.
 */
class APTally
{

	private String location;
	private String ssid;
	private Hashtable nbrs; // neighbor mac to NeighborAPRecord
	private String radiomac;
	
	public APTally(String mylocation,String rmac, String ssid)
	{
		this.location = mylocation;
		this.radiomac = rmac;
		this.ssid = ssid;
		
		nbrs = new Hashtable();
	}

	/**
	 * Return the location of this particular AP
	 */
	public String getLocation()
	{
		return location;
	}
	
	/** 
	 * return SS or -1 if not one of our neighbors
	 */
	public int getSS(String nbr)
	{
		NeighborAPRecord n = (NeighborAPRecord) nbrs.get(nbr);
		
		// not found at all
		if (null == n)
			return -1;
		
		return (n.getSignal() >= 0 ? n.getSignal() : 0);
		
	}



	
	public String getRadioMac()
	{
		return this.radiomac;
	}
	
	public String getSSID()
	{
		return this.ssid;
	}
	
	public void addNbrRecord(NeighborAPRecord n)
	{
		// Keyed by neighbor mac, so a later record for the same mac replaces the earlier one.
		nbrs.put(n.getNbrMac(),n);
	}
	
	
	/**
	 * return enumeration of neighbor signals for analysis.  Contents of enumeration
	 * are NeighborAPRecord elements
	 */
	public Enumeration neighbors()
	{
		return nbrs.elements();
	}
}
