/*
 * Wraps an "interface" config object so that its "ip" field can be read as ipAddress.
 */
package com.selrario.cldc.deviceconfiguration;

public class InterfaceConfig extends ConfigObjectAdapter
{
	static final String TYPE = "interface";
	private static String IP = "ip";
	
	
	InterfaceConfig(ConfigObject config)
	{
		super(config);
	}
	
	public String ipAddress()
	{
		return field(IP);
	}
}
