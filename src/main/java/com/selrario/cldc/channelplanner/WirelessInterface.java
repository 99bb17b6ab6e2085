/*
 * Wraps a wireless device name as a NetInterface, answering name and hardware-address queries for
 * that device.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.linux.NetInterface;

public class WirelessInterface extends NetInterface
{
	private String	name;
	
	public WirelessInterface(String	name)
	{
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.selrario.cldc.linux.NetInterface#getDeviceName()
	 */
	public String getDeviceName() {
		return name;
	}
	
	/* (non-Javadoc)
	 * @see com.selrario.cldc.linux.NetInterface#getHardwareAddress()
	 */
	public String getHardwareAddress()
	{
		// Looks the address up by the stored device name.
		return getHardwareAddress(name);
	}
}
