package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermembership.InvocationFailureException;
import com.selrario.cldc.hostapd.NeighboringAP;

/**
 * This class embodies a single neighboring AP as reported by a host radio.
 */
public class WirelessNeighborhoodRecord extends NeighboringAP
{	
	/**
	 * Being private, this constructor stops outside callers from creating a record with neither a
	 * mac address nor XML.
	 */
	private WirelessNeighborhoodRecord()
	{
		super();
	}
	/**
	 * Constructor to patch mac address for a new record.
	 * 
	 * @param macAddr	mac address to be resident in the mac_address field.
	 */
	public WirelessNeighborhoodRecord(String macAddr)
	{
		super(macAddr);
	}
	
	/**
	 * Constructor to make a record out of xml.
	 * 
	 * @param xr instance of xml record
	 * @throws InvocationFailureException
	 * @throws XMLRepresentationException
	 */
	public WirelessNeighborhoodRecord(XMLRecord xr) 
							throws InvocationFailureException, 
							XMLRepresentationException
	{
		// All fields come from the XML record. An unusable representation raises
		// XMLRepresentationException.
		makeFromXMLRecord(xr);
	}
	
	/**
	 * Return the mac address of the radio that saw this
	 * wireless neighbor.
	 * 
	 * @return host radio mac address
	 */
	public String getHostRadioMac()
	{
		// The HOST_* getters read fields stamped by WirelessNeighborhoodModel, not data reported
		// by the neighbor itself.
		return field(WirelessNeighborhoodModel.HOST_MAC);
	}
	/**
	 * Return the load handled by the host radio in this
	 * neighborhood.
	 * 
	 * @return host radio load
	 */
	public long getHostRadioLoad()
	{
		// Long.parseLong throws NumberFormatException when the stored load is not numeric.
		return Long.parseLong(field(WirelessNeighborhoodModel.HOST_LOAD));
	}
	/**
	 * Return the band being handled by the host radio.
	 * 
	 * @return host radio band
	 */
	public String getHostRadioBand()
	{
		return field(WirelessNeighborhoodModel.HOST_BAND);
	}
	/**
	 * Return the name of the host radio in the neighborhood.
	 * 
	 * @return host radio name
	 */
	public String getHostName()
	{
		return field(WirelessNeighborhoodModel.HOST_NAME);
	}
	/**
	 * Return the channel on which the host was operating.
	 * 
	 * @return host channel
	 */
	public int getHostRadioChannel()
	{
		// Integer.parseInt throws NumberFormatException when the stored channel is not numeric.
		return Integer.parseInt(field(WirelessNeighborhoodModel.HOST_CHANNEL));
	}
	
	/**
	 * Return the IP address of the host that saw the 
	 * neighbor.
	 * 
	 * @return ip address of the host.
	 */
	public String getHostIP()
	{
		return field(WirelessNeighborhoodModel.HOST_IP);
	}
	
	public String location(){
		return field(WirelessNeighborhoodModel.HOST_LOCATION);
	}
	
	public String getHostSSID() {
		return field(WirelessNeighborhoodModel.HOST_SSID);
	}
}
