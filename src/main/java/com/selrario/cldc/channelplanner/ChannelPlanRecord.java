package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.LSQLClient;
import com.selrario.cldc.LSQL.LSQLResultSet;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.san.AP;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.SimpleCommaDelimParser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ChannelPlanner config record.
 */
class ChannelPlanRecord extends XMLRecord
{
	private static final String TYPE = "ChannelPlanRecord";
	public static final String INTERFERENCE_RATIO = "interference_ratio";
	public static final String TS = "time";
	public static final String ENERGY_THRESHOLD = "energy_threshold";
	public static final String WLAN_THRESHOLD = "wlan_threshold";
	public static final String GATHER_INTERVAL = "gather_interval";
	public static final String PLAN_INTERVAL = "plan_interval";
	public static final String CURRENT_BAG = "current_bag";
	public static final String LOCKED_APS = "locked_aps";
	public static final String MODE = "mode";
	public static final String MSG = "msg";
	
	// other fields
	private int channelbag[];
	private String current_bag;
	private Vector locked_aps;
	
	/**
	 * The fields are parsed first, then the bag and locked-AP views are derived from them.
	 */
	public ChannelPlanRecord(byte[] asdata) throws XMLRepresentationException
	{
		super(asdata);
		updateBags();   
		updateLockedAPs();
	}
	
	private ChannelPlanRecord()
	{
		
	}
	
	
	
	// only updater functions should start with update??
	
	private void updateLockedAPs()
	{
		// A fresh Vector is built each time, so references returned earlier keep the old list.
		locked_aps = new Vector();
		
		// parse the comma separated list of locked APs, unless it is "none"
		String s = this.stringField(LOCKED_APS);
		// A missing field or "none" (ignoring surrounding spaces) means no AP is locked.
		if (null != s && !s.trim().equals("none"))
		{
			SimpleCommaDelimParser p = new SimpleCommaDelimParser(s); // again, this is bad because we expect the caller to know the format
			String lockedmac;
			
			while(null != (lockedmac = p.nextField()))
			{		
				locked_aps.addElement(lockedmac.trim());
			}
		}
	}
	
	
	/**
	 * Returns the internal vector itself, not a copy.
	 */
	public Vector getLockedAps()
	{
		return locked_aps;
	}
	
	/**
	 * Does this record say that a particular mac is locked ?
	 * @param mac Mac to check
	 * @return True if the mac is locked
	 */
	public boolean isLocked(String mac)
	{
		Enumeration e = locked_aps.elements();
		while(e.hasMoreElements())
		{
			// Exact, case-sensitive match against the trimmed entries.
			if (mac.equals((String) e.nextElement()))
			{
				return true;
			}
		}
		return false;
	}
	
	public String typeName()
	{
		return TYPE;
	}
	
	/**
	 * Save the state of this Config object into Lsql
	 */
	public void saveState(OrchestratorNode on) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		String verb;
		
		LSQLClient lc = new LSQLClient(on.schema());
		
		LSQLResultSet  set = lc.query("<select><channel-planner/></select>");
		
		// Exactly one existing channel-planner row means update, none means insert. More than one
		// aborts without writing.
		if (set.counter() == 1)
		{
			verb = "update>";
		}
		else if ( set.counter() == 0)
		{
			verb = "insert>";
		}
		else
		{
			Log.error("Mangled config ? (> 1 ChannelPlanner node ?)");
			return;
		}
		
		// The verb already ends in ">", giving for example
		// "<update><channel-planner>...</channel-planner></update>".
		sb.append("<" + verb + "<channel-planner>");

			enTag(sb,ENERGY_THRESHOLD,this.stringField(ENERGY_THRESHOLD));   
			enTag(sb,WLAN_THRESHOLD,stringField(WLAN_THRESHOLD));
			enTag(sb,GATHER_INTERVAL,stringField(GATHER_INTERVAL));
			enTag(sb,PLAN_INTERVAL,stringField(PLAN_INTERVAL));
			enTag(sb,CURRENT_BAG,stringField(CURRENT_BAG));
			enTag(sb,LOCKED_APS,stringField(LOCKED_APS));
			enTag(sb,MODE,stringField(MODE));
		sb.append("</channel-planner></" + verb);
		
		// now run the insert or update query
		LSQLClient lc2 = new LSQLClient(on.schema());
		// The running config is committed only when exactly one row was written.
		if (1 != lc2.query(sb.toString()).counter())
		{
			Log.error("LSQL query failed to update ChannelPlanner");
		}
		else
		{
			// success, commit the running config
			LSQLClient lc3 = new LSQLClient(on.schema());
			lc3.setRunningConfig();
		}
		
		
	
	}
	
	public String toString()
	{
		return ("ChannelPlannerConfig: " + asXMLDocument());
	}

	/**
	 * What is the current mode ? 
	 * @return The mode!
	 */
	public String getMode()
	{
		return stringField(MODE);
	}
	
	public void setMode(String m)
	{
		this.field(MODE,m);
	}
	
	/**
	 * Interpret energy threshold field
	 * @return value
	 */
	public int getEnergyThreshold()
	{
		String s = this.stringField(ENERGY_THRESHOLD);
		
		// A missing field defaults to 50 percent. A non-numeric value throws
		// NumberFormatException.
		if (null == s)
			return 50;
		
		return Integer.parseInt(s);
	}
	
	public int getWLANThreshold()
	{
		String s = this.stringField(WLAN_THRESHOLD);
		// A missing field defaults to 1000. A non-numeric value throws NumberFormatException.
		if (null == s)
			return 1000;
		
		return Integer.parseInt(s);
	}
	
	public long getPlanInterval()
	{
		String s = this.stringField(PLAN_INTERVAL);
		// The field is in minutes and the result is in milliseconds. A missing field means 1
		// minute (60000 ms), and "5" gives 300000.
		if (null == s)
			return (long) 60 * 1000;
		
		return 60 * 1000 * Long.parseLong(s);
	}
	
	
	/**
	 * Reset our channel list from bags data, and also update the current
	 * selection
	 */
	private void updateBags()
	{
		String s;
		current_bag = "<none>";
		
		s = stringField("bags");
		if (null == s)
		{
			return;
		}
		
		// Each bag is a comma list of name, band, then channel numbers, for example "a,bg,1,6,11".
		// A bag with fewer than two fields stops all parsing.
		SimpleBarParser bp = new SimpleBarParser(s);
		Hashtable bagnames = new Hashtable();
		
		String nextbag = null;
		String bagdata = null;
		while(null != (nextbag = bp.nextField()))
		{
			Vector bag = new Vector();
			SimpleCommaDelimParser fields = new SimpleCommaDelimParser(nextbag);
			String bagname = "";
			
			if (null != (bagname = fields.nextField().trim()) && null != (bagdata = fields.nextField()))
			{
				bag.addElement(bagdata.trim().toLowerCase());
				while(null != (bagdata = fields.nextField()))
				{
					// Channel entries must be integers, or parseInt throws NumberFormatException.
					bag.addElement(new Integer(Integer.parseInt(bagdata.trim())));
				}
				// Note that we actually allow duplicates right now
				bagnames.put(bagname.trim(),bag);
			}
			else
			{
				// format error, break out ?
				return;
			}
			
		}
		
		// After a full parse bagdata is null, because the inner loop only ends on a null field.
		if ( bagdata == null)
		{
			// cool, the bags parse fine
			String bag = stringField("current_bag");
			if (null == bag)
			{
				return;
			}
			else
			{
				bag = bag.trim();
				// if it's a column we know
				Vector bagvec = (Vector) bagnames.get(bag);
				if (null != bagvec)
				{
					// Element 0 is the band string, so the array holds only the channels. For
					// "a,bg,1,6,11" this gives {1,6,11}.
					channelbag = new int[bagvec.size() - 1];
					
					int i = -1;
					String band = (String) bagvec.elementAt(++i);
					band = band.trim().toLowerCase();
					while(i < channelbag.length)
					{
						Integer val = (Integer) bagvec.elementAt(i + 1);
						channelbag[i] = val.intValue();
						i++;
					}
					
					current_bag = bag;
				}
				else
				{
					// not a column we know
					return;
				}
			}
		}
		
	}
	
	/**
	 * Return our current active bag
	 * 
	 */
	public int[] getChannelBag()
	{
		// This is null until a bag has been resolved.
		return channelbag;
	}
	
	/**
	 *  Return name of our current `active` bag
	 * @return name or <none> if undefined
	 */
	public String getCurrentBagName()
	{
		return current_bag;
	}

	
	public Vector getLockedAPs()
	{
		return locked_aps;
	}
	/**
	 * Update YOurself with values from a record
	 * @param r
	 */
	public void updateRecord(XMLRecord r)
	{
		Enumeration k = r.asHashTable().keys();
		
		while(k.hasMoreElements())
		{
			String key = (String) k.nextElement();
			// All fields are copied first, because updateBags and updateLockedAPs below read the
			// updated fields.
			this.field(key,(String) r.asHashTable().get(key));
		}
		updateBags();
		updateLockedAPs();
	}

	/**
	 * return the band for the current bag
	 */
	public String currentBand()
	{
		// This depends on channelbag, which may be null if no bag was ever resolved.
		return AP.getBand(channelbag);
	}

	
}
