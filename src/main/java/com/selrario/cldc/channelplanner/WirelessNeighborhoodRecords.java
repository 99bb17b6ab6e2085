package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.clustermembership.InvocationFailureException;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.san.AP;
import com.selrario.cldc.san.APSanGraph;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class collects data about the wireless neighborhood records over physical radio
 * interfaces. 
 */
public class WirelessNeighborhoodRecords implements Runnable
{
	/**
	 * Instance of the WANM factory
	 */
	private LocalWirelessNeighborhoodMonitorFactory 	monitorFactory;
	
	/**
	 * Tag used when logging errors.
	 */
	private static final String TYPE =  "WirelessNeighborhoodRecords";
	
	/**
	 * Root of the network wireless graph neighborhood hierarchy.
	 */
	private Hashtable		root;
	
	/**
	 * index of all mac address to AP classes.
	 */
	private Hashtable		macIndex;
	
	/**
	 * The sole instance of the singleton.
	 */
	private static WirelessNeighborhoodRecords wnr = null;
	
	/**
	 * Whether the auto-gather thread keeps running.
	 */
	private boolean rungather;
	
	/**
	 * Instance of the OrchestratorNode.
	 */
	private OrchestratorNode node;
	
	/**
	 * root maps a host radio mac to its HostRecord, and each HostRecord's neighborhood maps a
	 * neighbor mac to its NeighborAPRecord. macIndex keeps AP objects across getAPs calls.
	 */
	public WirelessNeighborhoodRecords(OrchestratorNode node) throws ActivatorException
	{
		monitorFactory	= new LocalWirelessNeighborhoodMonitorFactory(node);
		
		root	   = new Hashtable(16);
		macIndex    = new Hashtable();
		this.node   = node;
	}
	
	/*
	 * Autogather starts gathering the wireless neighborhood records automatically, 
	 * every 15 minutes 
	 */
	public void startAutoGather(){
		// Only the first instance to start becomes the singleton and spawns the gather thread.
		// While one is registered, this call only sets rungather.
		rungather = true;
		if (null ==wnr){
		    wnr = this;
			new Thread(this).start();
		}
	}
	
	public void stopAutoGather(){
		// The running thread notices rungather only after its current sleep, which can last up to
		// 15 minutes. Clearing wnr lets a later start spawn a new thread.
		rungather = false;
		wnr = null;
	}
	
	public static WirelessNeighborhoodRecords getWirelessNeighborhoodRecords(){
		return wnr;
	}
	
	/**
	 * Synchronized so that refreshes from the gather thread and from updateNow run one at a time.
	 */
	public synchronized void update()
	{
		Enumeration monitors = monitorFactory.getMonitors();
		while (monitors.hasMoreElements())
		{
			LocalWirelessNeighborhoodMonitor wanm = (LocalWirelessNeighborhoodMonitor)monitors.nextElement();
			try 
			{
				Enumeration hosts = wanm.getCurrentRecords();
				while (hosts.hasMoreElements())
				{
					WirelessNeighborhoodRecord wnr= (WirelessNeighborhoodRecord)hosts.nextElement();
					update(wnr);
				}
			}
			catch (InvocationFailureException ife) 
			{
				// A failing monitor is logged and skipped; the records from the other monitors are
				// still merged.
				error(ife);
			}
		}
		
		// Pruning runs after the merge, so entries just reported have been touched and survive.
		prune();
	}
	
	public static void updateNow() {
		if (null != wnr){
		    wnr.update();
		}
	}
	
	/**
	 * updates the wireless neighborhood records, rather than 
	 * recomputing it again. 
	 * 
	 * In the table, the neighbor address are treated from a particular 
	 * host to another host, keyed by the host radio mac and then by
	 * the neighbor mac.
	 * 
	 * @param wnr wireless neighborhood record to be updated.
	 *  
	 */
	private void update(WirelessNeighborhoodRecord wnr)
	{
		/*
		 * Lookup the existing neighborhood table...
		 * If there is an entry already, gather it...
		 * else create it...
		 */
		String hostMac = wnr.getHostRadioMac();
		// The key is the host radio mac from getHostRadioMac, the same key getHostRecord and prune
		// use.
		HostRecord existingRecord;
		
		if (null == (existingRecord = ((HostRecord)root.get(hostMac)))){
		    existingRecord = new HostRecord();
		    root.put(hostMac, existingRecord);
		}

		existingRecord.update(wnr);
			
		NeighborAPRecord nbr;
		if(null == (nbr = ((NeighborAPRecord)existingRecord.neighborhood().get(wnr.macAddress()))))
		{
			nbr = new NeighborAPRecord();
			existingRecord.neighborhood().put(wnr.macAddress(), nbr);
		}
		// For a newly created record, this first update seeds the averages and the channel
		// timestamp.
		nbr.update(wnr);
	}
	
	/**
	 * Remove stale entries from the host database.
	 */
	private void prune()
	{
		// Stale records are collected first and removed afterwards, so the hashtables are not
		// changed while getRecords walks them.
		Vector staleRecords = new Vector();
		Enumeration records = getRecords();
		while (records.hasMoreElements()) 
		{
			NeighborAPRecord neighbor_ap_record = (NeighborAPRecord) records.nextElement();
			if (!neighbor_ap_record.isFresh())
				staleRecords.addElement(neighbor_ap_record);
		}
		
		Enumeration staleElements = staleRecords.elements();
		while(staleElements.hasMoreElements()) 
		{
			NeighborAPRecord stale = (NeighborAPRecord) staleElements.nextElement();
			// The neighbor's stored host mac equals its root key, because both come from
			// getHostRadioMac.
			HostRecord hr = getHostRecord(stale.getHostMac());
			hr.neighborhood().remove(stale.getNbrMac());
		}
	}
	
	/**
	 * Return a list of valid neighbor APs to the clients.
	 * 
	 * @return enumeration of valid APs
	 */
	public Enumeration getRecords()
	{
		final WirelessNeighborhoodRecords parent = this;
		return new Enumeration() 
		{
			private Enumeration hostrecords =parent.root.elements();
			private Enumeration nbrhoodrecords = null;
			private HostRecord hostrecord = null;
			
			public boolean hasMoreElements() 
			{
				// The loop skips hosts whose neighborhood is empty. Returns false only when every
				// host has been exhausted.
				do 
				{
					if (null != nbrhoodrecords){
						if (nbrhoodrecords.hasMoreElements()){
							return true;
						}
					}
					
					// no more records exist... return false.
					if (!hostrecords.hasMoreElements()){
					    return false;
					}
					
					// advance to the neighborhood of the next host
					hostrecord = (HostRecord)hostrecords.nextElement();
					nbrhoodrecords = hostrecord.neighborhood().elements();
				}
				while (true);
			}
			
			public Object nextElement() 
			{
				// Depends on hasMoreElements having positioned nbrhoodrecords. Calling this first
				// throws NullPointerException because the field starts as null.
				return nbrhoodrecords.nextElement();
			}
		};
	}
	
	/**
	 * return the host record for a particular mac.
	 * 
	 * @param mac address whose HostRecord is needed.
	 * @return host record
	 */
	private HostRecord getHostRecord(String mac)
	{
		return (HostRecord)root.get(mac);
	}
	/**
	 * Projects WirelessNeighborhoodRecord list into AP[] to be 
	 * used in channel planning. The function is used to 
	 * merge host records and nbr records since the 
	 * ssid can be retrieved reasonably from the host record and 
	 * the band and properties from nbr record.
	 * 
	 * This is heavy weight function and should not be used
	 * for too long
	 * 
	 * @return list of projected discrete APs.
	 */
	public AP []	getAPs()
	{
		Enumeration hostrecords = root.keys();
		while(hostrecords.hasMoreElements())
		{
			String keyMac = (String)hostrecords.nextElement();
			HostRecord host = (HostRecord)root.get(keyMac);
			AP ap;
			// An existing AP object is reused, so each mac maps to the same AP across calls.
			if (null == (ap = ((AP)macIndex.get(keyMac))))
			{
				ap = new AP(keyMac, host.channel(), host.band());
				macIndex.put(keyMac, ap);
			}
			
			// The IP is cleared on every call and set only when the host IP matches a clustered
			// AP. Hosts outside the cluster end up with a null IP.
			ap.setIPAddress(null);
			if (null != host.ip())
			{
				Enumeration cap = node.configurationModel().getClusteredAPs();
				while (cap.hasMoreElements())
				{
					ClusteredAP ca = (ClusteredAP)cap.nextElement();
					if (ca.ipAddress().equals(host.ip()))
					{
						ap.setIPAddress(host.ip());
						break;
					}
				}
			}
			ap.setWlanName(host.name());
			ap.setInitialChannel(host.channel());
			ap.setChannel(host.channel());
			
			Enumeration  neighbors = host.neighborhood().keys();
			while(neighbors.hasMoreElements())
			{
				String nkeyMac = (String)neighbors.nextElement();
				// A neighbor not yet indexed is added using its own channel and its host's band.
				// Entries already in macIndex are left unchanged.
				if (null == (macIndex.get(nkeyMac)))
				{
					NeighborAPRecord nap = (NeighborAPRecord)(host.neighborhood().get(nkeyMac));
					ap = new AP(nkeyMac, nap.getChannel(), nap.getHostBand());
					macIndex.put(nkeyMac, ap);
				}
			}
		}
		Enumeration aps = macIndex.elements();
		// The array holds every indexed AP, hosts and neighbors alike, including macs from earlier
		// calls.
		AP []  apl = new AP[macIndex.size()];
		int i = 0;
		while(aps.hasMoreElements())
		{
			apl[i++] = (AP)aps.nextElement();
		}
		return apl;
	}
	
	/**
	 * @param msg
	 */
	private void debug(String msg)
	{
	}
	/**
	 * @param ife
	 */
	private void error(Exception ife) 
	{
		Log.error(TYPE, ife);
	}

	
	/**
	 * Projects the current snapshot onto the graph
	 * 
	 * @param	apg	Graph being generated.
	 */
	public void populateGraph(APSanGraph apg)
	{
		Enumeration hostrecords = root.keys();
		while(hostrecords.hasMoreElements())
		{
			String keyMac = (String)hostrecords.nextElement();
			HostRecord host = ((HostRecord)root.get(keyMac));
			Hashtable hr = host.neighborhood();
			
			Enumeration neighbors = hr.keys();
			while(neighbors.hasMoreElements())
			{
				String nkeyMac = (String)neighbors.nextElement();
				NeighborAPRecord nap = ((NeighborAPRecord)hr.get(nkeyMac));
				int signal = nap.getSignal();
				long host_load = nap.getHostLoad();
				
				try{
					// A link is drawn only when both ends are in macIndex, so getAPs must have run
					// first for the link to appear.
					if (macIndex.containsKey(keyMac) && macIndex.containsKey(nkeyMac)){
						AP src = ((AP)macIndex.get(keyMac));
						AP dest = ((AP)macIndex.get(nkeyMac));
						
						apg.setLink(src.getIndex(), dest.getIndex(), signal);
						src.updateLoad(host_load); //only update the load on the transmitting node not the neighbor.
					}
				}catch (Exception e){} //could have become stale
			}
		}
	}

	public void run(){
		while (rungather){
			update();
			System.gc();
			try{
				// Waits 15 minutes (900,000 ms) between gathers. rungather is checked again only
				// after waking.
				Thread.sleep(1000 * 60 * 15);
			}
			catch (InterruptedException e){
				//Can ignore this
			}
		}
	}
}
