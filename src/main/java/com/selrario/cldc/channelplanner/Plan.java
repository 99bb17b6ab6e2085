package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.clustermembership.ManualClusterMember;
import com.selrario.cldc.hostapd.HostAPD;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents channel assignment plan to be
 * sent to each node.
 */
class Plan
{
	/**
	 * ip address of the remote host
	 */
	private String 	ip;
	
	/**
	 * mac address of the wlan
	 */
	private String	mac;
	
	/**
	 * Band for the entry
	 */
	private String	band;
	
	/**
	 * wlan name
	 */
	private String	wlanname;
	
	/**
	 * old channel on which the wlan was operating.
	 */
	private int oldchannel;
	
	/**
	 * new channel assigned to the wlan.
	 */
	private int	newchannel;
	
	/**
	 * Rough channel load indicator
	 */
	private long channelload;
	
	/**
	 * ts of plan generation.
	 */
	private long ts;
	
	/**
	 * Boolean status to indicate whether this plan is locked
	 * or not.
	 */
	private boolean locked;
	
	
	/**
	 * Constructor to make a plan out of user supplied components.
	 * 
	 * @param ip 		ip address of the host AP
	 * @param mac		mac address of the virtual Wlan in the host
	 * @param band		band of the virtual Wlan
	 * @param wlanname			name of the virtual Wlan
	 * @param oldchannel		channel on which the virtual Wlan was operating.
	 * @param newchannel		new channel for operation
	 * @param channelload		The channel load on the oldchannel  
	 * @param locked	whether the channel plan locks the channel for this node.
	 */
	public Plan(String ip, String mac, String band, String wlanname, int oldchannel, int newchannel, 
			long channelload, boolean locked)
	{
		this.ip = ip;
		this.mac = mac;
		this.band		= band;
		this.wlanname 			= wlanname;
		this.oldchannel	= oldchannel;
		this.newchannel 		= newchannel;
		this.channelload		= channelload;

		// The timestamp marks when the plan object was built, not when the channel is applied.
		this.ts					= System.currentTimeMillis(); 	// update the time.
		this.locked				= locked;
	}
	
	/**
	 * Get the channel load suffered at the beginning of the cycle on the node.
	 * 
	 * @return originalchannel load
	 */
	public long getChannelload()
	{
		return channelload;
	}
	
	/**
	 * The IP address of the node
	 * 
	 * @return ip address of the plan. 
	 */
	public String getIp() 
	{
		return ip;
	}
	
	/**
	 * The mac address of the host radio.
	 * 
	 * @return host radio mac address.
	 */
	public String getMac() 
	{
		return mac;
	}
	/**
	 * The band of the host radio.
	 * 
	 * @return host radio band.
	 */
	public String getBand()
	{
		return band;
	}
	/**
	 * New channel number for the plan.
	 * 
	 * @return new channel number.
	 */
	public int getNewchannel() 
	{
		return newchannel;
	}
	
	/**
	 * old channel number for the plan.
	 * 
	 * @return old channel number.
	 */
	public int getOldchannel() 
	{
		return oldchannel;
	}
	
	/**
	 * Return the name of the wireless LAN to which the assigned channel has to be
	 * applied.
	 * 
	 * @return wlan name
	 */
	public String getWlanName()
	{
		return wlanname;
	}
	/**
	 * Return the timestamp of the plan generation.
	 * 
	 * @return plan generation ts
	 */
	public long getTS()
	{
		return ts;
	}
	
	/**
	 * Return whether this plan is locked or not.
	 * 
	 * @return whether this is a locked plan.
	 */
	public boolean isLocked() 
	{
		return locked;
	}
	
	

	/**
	 * Get the current channel of the AP.
	 * 
	 * @param	node
	 * @return	current channel
	 */
	public int getCurChannel(OrchestratorNode node)
	{
		int curChan = -1;
		
		ClusterMember cm = null;
	
		// Both addresses are trimmed, so surrounding whitespace does not turn this node's own plan
		// into a remote query. The local branch reads the channel directly from HostAPD.
		if (node.adminInterface().ipAddress().trim().equals(ip.trim()))
		{
			HostAPD	hostAPD = HostAPD.getHostAPD();
			String chan = hostAPD.getRadioChannel(wlanname);
				
			// This call is outside the try below. A non-numeric channel string throws
			// NumberFormatException to the caller instead of returning -1.
			curChan = Integer.parseInt(chan);
		}
		else 
		{
			// A remote plan asks the LocalWirelessNeighborhoodMonitor on that IP for the channel
			// of the named wlan.
			cm = new ManualClusterMember(ip);
			Hashtable ht = new Hashtable();
			ht.put("wlan_name", wlanname);
				
			try 
			{
				Enumeration records = cm.InvokeMethod("LocalWirelessNeighborhoodMonitor", 
												"getWANChannel", 
												ht).records().elements();
				// If several ChannelRecords come back, the last one wins. If none come back, -1 is
				// returned.
				while (records.hasMoreElements())
				{
					GenericRecord gr = (GenericRecord)records.nextElement();
					if (gr.typeName().equals("ChannelRecord"))
					{
						curChan = gr.intField("channel_number");
					}
				}
				
			} 
			catch (Exception e) 
			{
				// Any failure of the remote call is reported as -1, so callers must treat -1 as an
				// unknown channel.
				curChan = -1;
			}
		}
		return curChan;
	}
}
