/*
 * Wraps the "system" configuration object, of which only one is kept, keyed by its type name
 * through PK. The password fields are listed as shared, and model is read from the "model" field.
 */
package com.selrario.cldc.deviceconfiguration;

public class SystemConfig extends ConfigObjectAdapter
{
	public static final String TYPE = "system";
	
	
	public static final PKSingleton PK = new PKSingleton(TYPE);
	
	//fields with local semantics
	private static String MODEL="model";
	/**
	 * ENCRYPTED_PASSWORD and PASSWORD_INITIALIZED form the shared field list registered by Schema
	 * for this type; model is not in it.
	 */
	private static String ENCRYPTED_PASSWORD="encrypted-password";
	private static String PASSWORD_INITIALIZED = "password-initialized";
	public static final String [] SHARED_FIELDS = 
			{ENCRYPTED_PASSWORD, PASSWORD_INITIALIZED};	
    
	public SystemConfig(ConfigObject obj)
	{
		super(obj);
	}
	
	public String model()
	{
		return field(MODEL);	
	}
	
}
