package com.selrario.cldc.channelplanner;

/**
 * This class represents a single neighbor record as
 * heard by another node in the network.
 */
public class NeighborAPRecord 
{
	/**
	 * Value used to represent a null number.
	 */
	private static final int 	NULL_VALUE 		= -57575757;			
	
	/**
	 * Signal strength of the neighbor AP as heard by
	 * the host AP.
	 */
	private int					signal			= NULL_VALUE;
	
	/**
	 * Channel id occupied by the neighbor AP.
	 */
	private int					channel			=  NULL_VALUE;
	
	/**
	 * The last timestamp at which the channel was changed.
	 */
	private long				channel_change_ts;
	
	/**
	 * Channel occupied by the host AP -- i.e. the
	 * AP on which the neighbor was heard.
	 */
	private int	host_channel;
	
	/**
	 * Current radio load of the host AP.
	 */
	private long				host_load		= NULL_VALUE;
	
	/**
	 * Radio mac address of neighbor AP.
	 */
	private String				radio_mac;
	
	/**
	 * IP address of host AP.
	 */
	private String				host_ip;
	
	/**
	 * Mac address of host AP.
	 */
	private String				host_mac;
	
	/**
	 * band of host AP (b, g, a)
	 */
	private String				host_band;
	
	/**
	 * SSID of the host AP.
	 */
	private String				host_ssid;
	
	/**
	 * Timestamp of the last update of this record.
	 */
	private long				ts;
	
	/**
	 * Freshness time in milliseconds. After this much time without an update
	 * the neighbor is eliminated from the neighborhood.
	 */
	private static final long	FRESH_TIME = 1000 * 60 * 60 * 3;	/* 3 HOURS */
	
	/**
	 * SSID of the neighboring AP.
	 */
	private String				ssid;
	
	/**
	 * Location of the Remote AP.
	 */
	private String location;
	
	/**
	 * Beacon interval of the neighboring AP
	 */
	private int beacon_interval = 0;
	
	/**
	 * The time since the last beacon was received from this AP.
	 */
	private long last_beacon_ts = 0;
	
	/**
	 * Rate reported for the neighboring AP.
	 */
	private int					rate = 0;
		
	
	/**
	 * Constructor that creates an empty neighbor record.
	 */
	public NeighborAPRecord()
	{
		// Stamping the time here means a record that is never updated still counts as fresh for
		// FRESH_TIME after creation.
		touch();
	}
	
	/**
	 * Update the current neighbor record with the supplied WNR.
	 * 
	 * @param wnr source for the new data being synthesized.
	 */
	public void update(WirelessNeighborhoodRecord wnr)
	{
		int signal 		= wnr.signal();
		int	channel		= wnr.channel();
		long load		= wnr.getHostRadioLoad();
		
		// Each new reading gets half the weight and older ones decay by halves, e.g. stored -60
		// and new -70 give -65. Integer division truncates toward zero, so -60 and -71 give -65.
		if (NULL_VALUE == this.signal)	// first record update
			this.signal = signal;
		else
			this.signal = (this.signal + signal)/2;
		
		// channel_change_ts moves only when the reported channel differs, so it keeps the time the
		// current channel was first seen. The first update always sets it.
		if (NULL_VALUE == this.channel || this.channel != channel)
		{
			channel_change_ts = System.currentTimeMillis();
			this.channel = channel;
		}
		
		// Same halving average as the signal, e.g. a load of 40 followed by 20 stores 30.
		if (NULL_VALUE == host_load)	// 1st record
			host_load = load;
		else
			host_load = (host_load + load)/2;
		
		// The remaining fields are not averaged; each update overwrites them with the latest
		// report.
		this.host_channel = wnr.getHostRadioChannel();
		this.host_mac = wnr.getHostRadioMac();
		this.host_band = wnr.getHostRadioBand();
		this.host_ssid = wnr.getHostSSID();
		this.ssid = wnr.ssid();
		this.radio_mac = wnr.macAddress();
		this.host_ip = wnr.getHostIP();
		this.beacon_interval = wnr.beaconInterval();
		this.last_beacon_ts = wnr.lastBeaconTS();
		this.rate = wnr.rate();
		this.location = wnr.location();
		
		// Every update restarts the freshness window used by isFresh.
		touch();
	}
	
	/**
	 * Return the running average signal strength heard by the host AP on which 
	 * this neighbor was detected.
	 * 
	 * @return signal strength
	 */
	public int getSignal()
	{
		return signal;
	}
	/**
	 * Return the current channel id on which the neighbor AP is
	 * residing.
	 * 
	 * @return channel id
	 */
	public int getChannel()
	{
		return channel;
	}
	/**
	 * Return the current load handled by the host node.
	 * 
	 * @return host load
	 */
	public long getHostLoad()
	{
		return host_load;
	}
	
	/**
	 * Return the mac address of the host AP on which this
	 * record was detected.
	 * 
	 * @return host mac address
	 */
	public String getHostMac() 
	{
		return host_mac;
	}
	/**
	 * Return the band being serviced by the host.
	 * 
	 * @return host band
	 */
	public String getHostBand()
	{
		return host_band;
	}
	
	/**
	 * Return the IP address of the host AP.
	 * 
	 * @return IP address of the host AP.
	 */
	public String getHostIP()
	{
		return host_ip;
	}
	/**
	 * returns the mac address of the neighbor AP
	 * 
	 * @return neighbor AP mac address.
	 */
	public String getNbrMac()
	{
		return radio_mac;
	}
	/**
	 * Return the SSID of the neighbor AP.
	 * 
	 * @return neighbor SSID.
	 */
	public String getSSID()
	{
		return ssid;
	}
	
	/**
	 * Return the last known location of the neighbor node.
	 * 
	 * @return neighbor AP's location.
	 */
	public String getLocation(){
		return this.location;
	}
	
	public int getHostChannel(){
		return this.host_channel;
	}
	
	public int getBeaconInterval(){
		return this.beacon_interval;
	}
	
	public long getLastBeaconTS(){
		return this.last_beacon_ts;
	}
	
	public int getRate(){
		return this.rate;
	}
	
	/**
	 * This method updates the last timestamp of the operation. 
	 * This is used as a liveness detector to prune away APs that 
	 * haven't been active for a long time. 
	 *
	 */
	private void touch()
	{
		ts = System.currentTimeMillis();
	}
	
	/**
	 * Return whether the current neighbor number has
	 * been contacted recently or not.
	 * 
	 * @return true if the node is fresh, else false
	 */
	public boolean isFresh()
	{
		// A record is fresh while under three hours (10,800,000 ms) have passed since the last
		// touch. At exactly FRESH_TIME it is already stale.
		return (System.currentTimeMillis() - ts) < FRESH_TIME;
	}
	
	/**
	 * Return the SSID being hosted by the Host access node.
	 * 
	 * @return host ssid
	 */
	public String getHostSSID() {
		return host_ssid;
	}
}
