/*
 * Holds per-type rules for configuration objects in three tables, all filled by the constructor:
 * how each type's key is formed, which fields are shared, and which fields are written locally.
 * Queries read these tables by type name. addSharedField and removeSharedField change the shared
 * lists at run time by swapping in a new array. filter and amend act on single objects and change
 * sets, dropping vlan and bridge interfaces and removing the status field from some bss changes.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.util.Log;

import java.util.Hashtable;

public class Schema
{
	/**
	 * Each array is replaced as a whole by addSharedField and removeSharedField, never edited in
	 * place.
	 */
	private final Hashtable shared;  // table of String[]
	/**
	 * Type name to PrimaryKey; a type missing here gets a PKNone from getPrimaryKey.
	 */
	private final Hashtable primaryKeys;
	/**
	 * Only the cluster type is registered, with OrchestratorConfig.PERSISTED_FIELDS.
	 */
	private final Hashtable writeLocal;
	
	private static final String OBJECT_INTERFACE = "interface";
	private static final String OBJECT_PORTAL="portal";
	private static final String OBJECT_DHCP_CLIENT="dhcp-client";
	private static final String OBJECT_NTP = "ntp";
	private static final String OBJECT_BASIC_RATE = "basic-rate";
	private static final String OBJECT_SUPPORTED_RATE = "supported-rate";
	private static final String OBJECT_TX_QUEUE = "tx-queue";
	private static final String OBJECT_RADIO = "radio";
	private static final String OBJECT_BSS = "bss";
	private static final String OBJECT_MAC_ACL = "mac-acl";
	private static final String OBJECT_LOG="log";
	private static final String OBJECT_CHANNEL_PLANNER="channel-planner";

	
	private static final String OBJECT_INTERFACE_TYPE="type";
	
	private static final String BSS_STATUS="status";
	
	private static final String VLAN = "vlan";
	private static final String BRIDGE = "bridge";
	
	
	private static final String VWN_NAME="vwn";
	
	
	/**
	 * primaryKeyIsName compares against this instance with equals, which PKNameAttribute does not
	 * override here, so a type counts only if it was registered with this very object;
	 * WirelessUser.PK reuses it.
	 */
	public static final PrimaryKey PK_IS_NAME_ATTRIBUTE = new PKNameAttribute();
	
	
	
	public Schema()
	{
		shared = new Hashtable();
		primaryKeys = new Hashtable();
		writeLocal= new Hashtable();

		
		// <strong>System Information Fields</strong>
		primaryKeys.put(SystemConfig.TYPE, SystemConfig.PK );
		shared.put(SystemConfig.TYPE, SystemConfig.SHARED_FIELDS);
		
		
		// <strong>ClusteredAP Fields</strong>
		primaryKeys.put("cluster-member", ClusteredAP.PK );
		shared.put("cluster-member", ClusteredAP.SHARED_FIELDS);

		// <strong>WirelessUser Fields | Per-Cluster Databases</strong>
		primaryKeys.put(WirelessUser.TYPE, WirelessUser.PK );
		shared.put(WirelessUser.TYPE, WirelessUser.SHARED_FIELDS);

        // <strong>Interfaces</strong>
        primaryKeys.put(OBJECT_INTERFACE, PK_IS_NAME_ATTRIBUTE);
		shared.put(OBJECT_INTERFACE,
			new String[]
				{
				"ssid", "fd", "hello", 
                /* WLAN vs LAN */
				OBJECT_INTERFACE_TYPE,
				/* WLAN Interfaces */
				"radio", "bss", "wep-key-length", "security",
				/* WEP Settings */
				"wep-default-key", 
				/* WPA-Personal Settings */
				"wpa-personal-key",
				"wep_key-ascii", "wep-key-1", "wep-key-2", "wep-key-3", "wep-key-4"				
				}
			);
		
		// <strong>CaptivePortal</strong>
		primaryKeys.put(OBJECT_PORTAL, new PKSingleton(OBJECT_PORTAL) );
		shared.put(OBJECT_PORTAL, 
			new String[]{"welcome-screen", "welcome-screen-text"}
			);
		
		// <strong>Time Settings</strong>
		primaryKeys.put(OBJECT_NTP, new PKSingleton(OBJECT_NTP) );
		shared.put( OBJECT_NTP,
			new String[]{"status", "server"}
			);
		
		
		// <strong>802.11 Basic Rates</strong>
		primaryKeys.put(OBJECT_BASIC_RATE, new PKField("rate") );
		shared.put( OBJECT_BASIC_RATE, new String[]{ "rate" });
		
		
		// <strong>802.11 Supported Rates</strong>
		primaryKeys.put(OBJECT_SUPPORTED_RATE, new PKField("rate") );
		shared.put( OBJECT_SUPPORTED_RATE, new String[]{"rate"});
		
		
		// <strong>802.11 Transmit Queues</strong>
		primaryKeys.put(OBJECT_TX_QUEUE, 
			new PKFieldAndNameAttribute("queue")
			);
		shared.put( OBJECT_TX_QUEUE, 
			new String[]{
					"queue", "data", "aifs", "cwmin", "cwmax", "burst"
					});
		
		
		// <strong>802.11 Radio Parameters</strong>
		primaryKeys.put( OBJECT_RADIO, PK_IS_NAME_ATTRIBUTE );
		shared.put( OBJECT_RADIO,
			new String[]{
					"status",
					"max-bss",
					"channel-policy",
					"static-channel",
					"mode",
					"fragmentation-threshold",
					"rts-threshold",
					"ap-detection"
					});
		
		
		// <strong>Virtual Interface Parameters</strong>
		primaryKeys.put( OBJECT_BSS, PK_IS_NAME_ATTRIBUTE );
		shared.put( OBJECT_BSS,
			new String[]{
					BSS_STATUS,
					"radio",
					"beacon-interface",
					"ignore-broadcast-ssid",
					"mac-acl-mode",
					"mac-acl",
					"radius-ip", 
					"radius-key",
					"radius-accounting",
					"open-system-authentication", 
					"shared-key-authentication",
					"wpa-allow-non-wpa-stations",
					"wpa-cipher-tkip", "wpa-cipher-ccmp"
					});
		
		// <strong>MAC Access List</strong>
		primaryKeys.put( OBJECT_MAC_ACL, new PKField("mac"));
		shared.put( OBJECT_MAC_ACL, 
			new String[]{"mac"}
			);
		
		// <strong>Channel Planner Parameters</strong>
		primaryKeys.put( OBJECT_CHANNEL_PLANNER, 
			new PKSingleton(OBJECT_CHANNEL_PLANNER));
		shared.put( OBJECT_CHANNEL_PLANNER, 
			new String[]
			{
                        	"mode", "energy_threshold", "wlan_threshold",
                        	"locked_aps", "gather_interval", "plan_interval",
					
                        	"bags", "current_bag"
                        }
                        	);
		
		// <strong>Cluster Parameters</strong>
		
		writeLocal.put(OrchestratorConfig.TYPE, OrchestratorConfig.PERSISTED_FIELDS);
		// Cluster is the only type with entries in all three tables.
		shared.put(OrchestratorConfig.TYPE, OrchestratorConfig.SHARED_FIELDS);
		primaryKeys.put(OrchestratorConfig.TYPE, OrchestratorConfig.PK );

        // <strong>Debug</strong>
        primaryKeys.put( "debug", DebugConfig.PK);

		// <strong>Logging Parameters</strong>
		primaryKeys.put( OBJECT_LOG, 
			new PKSingleton(OBJECT_LOG));
		shared.put( OBJECT_LOG, 
			new String[]
			{
				"relay-enabled", "relay-host", "relay-port" 
			});
		
		
	}
	
	
	
	
	/**
	 * False both for unknown types and for fields missing from the type's list.
	 */
	public boolean isShared(String objectType, String fieldName)
	{
		return findInTable(shared, objectType, fieldName);
	}
	
	
	/**
	 * True even when the type's list is empty, unlike isShared(ConfigObject), which also needs at
	 * least one field.
	 */
	public boolean isShared(String objectType)
	{
		return shared.containsKey(objectType);
	}
	
	
	
	private boolean findInTable(Hashtable table, String objectType, String fieldName)
	{
		// Locks the table while reading, so the array checked is the one held at the moment of
		// lookup; add and remove put a new array in place rather than changing an old one.
		synchronized(table )
		{
			String[] fields = (String[])table.get(objectType);
			if( null == fields ) return false;
			return inArray(fields, fieldName);
		}
	}
	
	
	private boolean inArray(String[] fields, String fieldName)
	{
		for(int i = 0; i < fields.length; i++)
		{
			if( fields[i].equals(fieldName)) return true;
		}
		return false;
	}
	
	/**
	 * For {"a","b","c"}, removing "b" stores {"a","c"} and returns true. Removing "x" copies a and
	 * b, then at c the new array is full and the method returns false, leaving the table
	 * unchanged.
	 */
	public boolean removeSharedField(String typeName, String fieldName)
	{
		// we must find the array and then
		// copy the entire thing minus
		// the names.  Exact matching.
		
		String[] fields = (String[])shared.get(typeName);
		// An empty list holds nothing to remove.
		if( null == fields || 0 == fields.length ) return false;
		String[] newFields = new String[fields.length-1];
		int newIndex = 0;
		for(int i = 0; i < fields.length; i++)
		{
			if( fields[i].equals(fieldName) ) continue;
			// field not present: nothing to remove
			if( newIndex >= newFields.length )
			{
				return false;
			}
			newFields[newIndex++]=fields[i];
		}
		shared.put(typeName, newFields);
		return true;
	}
	
	/**
	 * Returns false only when the type is not registered; a name already present returns true
	 * without changing anything. For {"a"}, adding "b" stores {"a","b"}.
	 */
	public boolean addSharedField(String typeName, String fieldName)
	{
		String[] fields = (String[])shared.get(typeName);
		if( null == fields ) return false;
		String[] newFields = new String[fields.length+1];
		for(int i = 0; i < fields.length; i++)
		{
			if( fields[i].equals(fieldName) ) 
				return true;
			newFields[i]=fields[i];
		}
		newFields[fields.length]=fieldName;
		shared.put(typeName, newFields);
		return true;
	}
	
	public boolean isShared(ConfigObject object)
	{
		String[] fields = (String[])shared.get(object.typeName());
		if( null == fields ) return false;
		return fields.length > 0;
	}


	public boolean primaryKeyIsName(String objType)
	{
		// Interface, radio, bss and radius-user are registered with PK_IS_NAME_ATTRIBUTE and give
		// true; singleton and field keys give false, as do unknown types.
		PrimaryKey pk = (PrimaryKey)primaryKeys.get(objType);
		if (null != pk && pk.equals(PK_IS_NAME_ATTRIBUTE))
			return true;
		return false;


	}
	
	public boolean writeLocally(ConfigObject obj)
	{
		// Cluster objects are written locally even though isShared would also accept them, because
		// their shared list is not empty.
		return obj.typeName().equals(OrchestratorConfig.TYPE) 
			|| isShared(obj);
	}
	
	public boolean writeLocally(String type, String field)
	{
		// Consults writeLocal, so only cluster fields listed in PERSISTED_FIELDS return true.
		return findInTable(writeLocal, type, field);
	}

    public boolean hasPrimaryKey(String typeName)
    {
        return null != primaryKeys.get(typeName);
    }


	public PrimaryKey getPrimaryKey(HasPrimaryKey obj)
	{
		// The PKNone fallback is built anew on each call, and its value is the object itself.
		PrimaryKey pk = (PrimaryKey)primaryKeys.get(obj.typeName());
		if( null == pk )
			pk = new PKNone(obj);
		return pk;
	}


	// Filters vlan and bridge interface objects out of change sets
	boolean filter( ConfigObject obj )
	{
		// Returns true to drop an object, only for interface objects whose "type" field is vlan or
		// bridge; every other type returns false.
		String type = obj.typeName();
		if( type.equals(Schema.OBJECT_INTERFACE) )
		{
			String interfaceType = obj.field(Schema.OBJECT_INTERFACE_TYPE);
			Log.debug("Schema", "filtering " + type + "  with type=" + interfaceType);
			
			if( interfaceType.equals(Schema.VLAN) )
			{
				Log.debug("Schema", "filtering vlan object out of change set");
				return true;
			}
			
			if( interfaceType.equals(Schema.BRIDGE) )
			{
				Log.debug("Schema", "filtering bridge object out of change set");
				return true;
			}

		}
		return false;
		
		
	}
	
	void amend(FieldChanges2 changes)
	{
		ConfigObject obj = changes.object();
		// The test needs "vwn" after the first character: "wlan0vwn1" (index 4) has its status
		// removed, while a name starting with "vwn" gives index 0 and keeps it.
		if( obj.typeName().equals(Schema.OBJECT_BSS) 
			&& obj.getNameAttribute().indexOf(VWN_NAME) > 0 )
		{
			/** strip out the BSS status field for vwn BSS objects */
			changes.removeField(BSS_STATUS);
		}
	}
	

}
