/*
 * Typed view over the singleton debug record, found through PKSingleton on its type, giving the
 * log host as text and the level as an integer.
 */
package com.selrario.cldc.deviceconfiguration;

public class DebugConfig extends ConfigObjectAdapter {



	public final static String TYPE = "debug";
	public final static PKSingleton PK = new PKSingleton(TYPE);
	
	public static final String LEVEL = "olevel";
	public static final String LOG_HOST = "ologhost";
	

	DebugConfig(ConfigObject aConfig) {
		super(aConfig);
	}
	
	public String logHost() {
		return field(LOG_HOST);
	}
	
	public int level() {
		return intField(LEVEL);
	}
}
