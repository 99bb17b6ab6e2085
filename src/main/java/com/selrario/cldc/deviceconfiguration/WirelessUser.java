/*
 * Wraps a "radius-user" configuration object, keyed by its name attribute, and reads user fields
 * from it. SHARED_FIELDS lists the real name, username, NT password hash and disabled flag, which
 * Schema registers as the type's shared fields. plaintextPassword reads a field that is not in
 * that list. toXML and getConfigObject use the wrapped object kept in configobject.
 */
package com.selrario.cldc.deviceconfiguration;

public class WirelessUser extends ConfigObjectAdapter
{
	public static final String TYPE = "radius-user";
	
	/** users are keyed by their name attribute */
	public static final PrimaryKey PK = Schema.PK_IS_NAME_ATTRIBUTE; 

	private static String REALNAME="realname";
	private static String DISABLED="disabled";
	private static String USERNAME="username";
	private static String PASSWORD="password";
	private static String NTHASHEDPASSWORD="nt_password_hash";
	
	public static final String [] SHARED_FIELDS = 
			{ REALNAME, USERNAME, NTHASHEDPASSWORD, DISABLED };	
	
	private ConfigObject configobject;
    
	public WirelessUser(ConfigObject obj)
	{
		super(obj);
		configobject = obj;
	}
	
	
	public String username()
	{
		return field(USERNAME);	
	}

	public String realname()
	{
		return field(REALNAME);	
	}
	
	public String plaintextPassword()
	{
		return field(PASSWORD);	
	}
	
	public String hashedPassword()
	{
		return field(NTHASHEDPASSWORD);	
	}
	
	public boolean disabled()
	{
		// Surrounding whitespace is trimmed, so " 1 " counts as disabled while "true" or "0" do
		// not.
		return field(DISABLED).trim().equals("1");
	}
	
	public String toXML()
	{
		StringBuffer xml = new StringBuffer();
		// Appends the wrapped object's own XML, giving the same text
		// IndexedConfiguration.appendAsXML writes for it.
		configobject.appendAsXML(xml);
		return xml.toString();
	}
	
	//Get the underlying object
	public ConfigObject getConfigObject(){
		return configobject;
		
	}
	
		
}
