package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.clustermastering.MasterCriteria;
import com.selrario.cldc.util.Log;

/**
 * Typed view over the "cluster" object; PK is a PKSingleton, so only one is indexed.
 */
public class OrchestratorConfig extends ConfigObjectAdapter
{
	public static final String TYPE = "cluster";
	
	
	private static final String FORMATION = "formation";
	/**
	 * Formation value meaning that new APs are not accepted into the
	 * cluster.
	 */
	private static final String IGNORE = "ignore";
	
	/**
	 * Should this device claim new devices to its cluster.  Use in conjunction
	 * with {@link #IGNORE}
	 */
	private static final String CLUSTERABLE = "clusterable";

	private static final String CLUSTER_ID = "cluster-id";
	private static final String IS_COORDINATOR="iscoordinator";
	private static final String COORDINATOR="coordinatoraddress";
	
	/** A floor descriptor for locating the AP */
	public static final String LOCATION = "location";
	
	/**
	 * A flag indicating that the setup page has been shown */
	private static final String SETUPSHOWN = "setupshown";
	
	public static final String UNSET_LOCATION = "unset";
	
	/** The MAC address of the dot11radio */
	public static final String RADIO_MAC = "wlan_mac";
	
	/** A boolean field used to communicate to the master that this unit's configuration
	 * was restored from persistent storage. */
	public static final String CONFIG_RESTORED="config_restored";
	
	/**
	 * Schema registers PERSISTED_FIELDS as write-local and SHARED_FIELDS as shared for this type.
	 */
	public static String[] PERSISTED_FIELDS =
	{
	      CLUSTER_ID,  IS_COORDINATOR,  COORDINATOR, CLUSTERABLE	
	};
	
	public static String[] SHARED_FIELDS =
	{
	      SETUPSHOWN, FORMATION 
	};

	public static final PKSingleton PK = new PKSingleton(TYPE);
	private final MasterCriteria criteria;

	/**
	 * @param config
	 */
	public OrchestratorConfig(MasterCriteria criteria, ConfigObject config)
	{
		super(config);
		this.criteria = criteria;
	}
	
	
	/** return true if a non-blank coordinator address is set
	 */
	public boolean hasCoordinator()
	{
		String address = getCoordinatorAddress();
		// Null, empty and whitespace-only addresses all count as no coordinator.
		if( null != address && address.trim().length() > 0 )
			return true;
		return false;
	}

	
	/**
	 * @return the coordinator address field
	 */
	public String getCoordinatorAddress()
	{
		return field(COORDINATOR);
	}
	
	public boolean isCoordinator()
	{
		return booleanField(IS_COORDINATOR);
	}
	
	public boolean clusterable()
	{
		return booleanField(CLUSTERABLE);
	}
	
	
	public String location()
	{
		String loc = field(LOCATION);
		// An undefined location is reported as "unset".
		if( loc.equals(UNDEFINED_FIELD) )
		{
			return UNSET_LOCATION;
		}
		else
			return loc; 
	}
	
	public void setClusterable(boolean flag)
	{
		 booleanField(CLUSTERABLE, flag );
	}
	
	public boolean ignoreNewAPs()
	{
		// Exact, case-sensitive match; any other value, including undefined, returns false.
		return field(FORMATION).equals(IGNORE);
	}
	
	
	public  synchronized String getClusterId()
	{
		String result = field(CLUSTER_ID);
		// An undefined cluster id is reported as "non_member".
		if( UNDEFINED_FIELD.equals(result) )
			return "non_member";
		else
			return result;
	}
	
	private void debug(String msg)
	{
		Log.debug("OrchestratorConfig", msg);
	}
	
	public synchronized void setClusterID( String id )
	{
		// Also pushes the id to the master criteria; synchronized with getClusterId so both change
		// together.
		field(CLUSTER_ID, id);
		this.criteria.setClusterId( id );
	}
	
	
	public synchronized boolean configRestored()
	{
		return booleanField(CONFIG_RESTORED);
	}

	
	
}
