/*
 * Answers neighborhood RPC calls on each node: local records from a fresh
 * WirelessNeighborhoodModel, reading and setting a radio's channel, and cluster-wide views built
 * from the central WirelessNeighborhoodRecords. doMethod dispatches by method name, and non-master
 * nodes forward the two clustered queries to the master. The clustered view groups neighbor
 * records per managed host AP in APTally objects, then emits one macs record and one ips record.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.Activation.ExceptionRecord;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.LSQLClient;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermembership.MembershipList;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.hostapd.HostAPD;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LocalWirelessNeighborhoodMonitorImpl extends Service implements
		LocalWirelessNeighborhoodMonitor {

	private final OrchestratorNode node;

	public LocalWirelessNeighborhoodMonitorImpl(OrchestratorNode _node) {
		node = _node;
	}

	private void debug(String m) {
		Log.debug("LocalWirelessNeighborhoodMonitorImpl", m);
	}

	/**
	 * Nothing is cached: every call builds a new model and returns its records as they stand.
	 */
	public Enumeration getCurrentRecords() {
		WirelessNeighborhoodModel model = new WirelessNeighborhoodModel(node);

		// no caching or processing here ..
		return model.currentRecords();
	}

	public boolean isThreadable() {
		return true;
	}

	protected boolean doMethod(String methodname, InvocationMessage msg,
			InvocationResult res) throws Exception {
		// Any exception from a handler is returned as an ExceptionRecord and the call still counts
		// as handled; the finally block requests a collection after every call.
		try {
			if (methodname.equals("get_current_records")) {
				return mGetCurrentRecords(res);
			} else if (methodname.equals("setWANChannel")) {
				return mSetWANChannel(msg);
			} else if (methodname.equals("getWANChannel")) {
				return mGetWANChannel(msg, res);
			} else if (methodname.equals("get_clustered_wireless_neighborhood")) {
				// Only the master answers clustered queries; other nodes pass the call on
				// unchanged and return what invokeServerMethod returns.
				if (!node.coordinationAgent().isServer()) {
					return node.activator().invokeServerMethod(methodname, msg,
							res);
				}

				return mGetClusteredWirelessNeighborhood(msg, res);
			} else if (methodname
					.equals("get_clustered_wireless_neighborhood_by_ap")) {
				if (!node.coordinationAgent().isServer()) {
					return node.activator().invokeServerMethod(methodname, msg,
							res);
				}

				return mGetClusteredWirelessNeighborhoodByAP(msg, res);
			}
		} catch (Exception e) {
			res.add(new ExceptionRecord(e));
			return true;
		} finally {
			System.gc();
		}
		// Unknown method names return false, so the caller sees the call as unhandled.
		return false;
	}

	private boolean mGetClusteredWirelessNeighborhood(InvocationMessage msg,
			InvocationResult res) throws ActivatorException {
		Hashtable aps = new Hashtable();
		Vector apslist = new Vector();

		// Determine what APs are managed by this master
		Hashtable managedAPs = new Hashtable();
		MembershipList members = new MembershipList(node.masterCriteria(),
				node.configurationModel());
		members.populate();
		
		// Get all the neighbor records
		Enumeration e = WirelessNeighborhoodRecords
				.getWirelessNeighborhoodRecords().getRecords();
		
		// Get the list of clustered AP IPs to keep
		Enumeration clustereAPList = node.configurationModel().getClusteredAPs();
		// The configured clustered APs form the managed set, keyed by trimmed IP; records from any
		// other host are skipped below.
		while (clustereAPList.hasMoreElements()) {
			ClusteredAP ap = (ClusteredAP) clustereAPList.nextElement();
			// Add the IP to the list of managed IPs
			managedAPs.put(ap.ipAddress().trim(), ap);
		}

		// ensure that every AP we have records is represented in aps/apslist
		while (e.hasMoreElements()) {
			NeighborAPRecord nr = (NeighborAPRecord) e.nextElement();
			if(!managedAPs.containsKey(nr.getHostIP().trim()))
				continue;
			// The first record for a host creates its tally from that record's location, MAC and
			// SSID, and apslist notes the host MAC so it is not emitted again as a neighbor.
			APTally ap = (APTally) aps.get(nr.getHostIP());
			if (null == ap) {
				/*
				 * create a new collection point for APs, initialize with the
				 * first AP record
				 */
				ap = new APTally(nr.getLocation(), nr.getHostMac(),
						nr.getHostSSID());
				aps.put(nr.getHostIP(), ap);
				apslist.addElement(nr.getHostMac());
			}

			ap.addNbrRecord(nr);
		}

		// now convert APs MACs to records ..
		MacsRecord mlr = new MacsRecord();
		IPsRecord ipsr = new IPsRecord();

		// Each host gets one ips entry and one macs entry; addMac lists that MAC's signal strength
		// as seen by every tallied AP, comma-joined in key order, e.g. hosts A and B give
		// "ssA,ssB".
		e = aps.keys();
		while (e.hasMoreElements()) {
			String apip = (String) e.nextElement();
			APTally ap = (APTally) aps.get(apip);

			ipsr.addIP(apip, ap.getLocation());
			mlr.addMac(aps, ap.getRadioMac(), ap.getSSID());
		}

		// and now convert the rest ..
		e = aps.elements();
		while (e.hasMoreElements()) {
			Enumeration e2 = ((APTally) e.nextElement()).neighbors();
			while (e2.hasMoreElements()) {
				NeighborAPRecord nr = (NeighborAPRecord) e2.nextElement();
				String nmac = nr.getNbrMac();
				// if we already represent an AP with this mac, don't
				if (!apslist.contains(nmac)) {
					mlr.addMac(aps, nmac, nr.getSSID());
					apslist.addElement(nmac);
				}
			}
		}

		// and ship it off ..
		res.add(mlr);
		res.add(ipsr);

		return true;
	}

	private boolean mGetClusteredWirelessNeighborhoodByAP(
			InvocationMessage msg, InvocationResult res)
			throws ActivatorException {
		NeighborhoodDetailRecord nr;

		Enumeration e = WirelessNeighborhoodRecords
				.getWirelessNeighborhoodRecords().getRecords();
		while (e.hasMoreElements()) {
			NeighborAPRecord apinfo = (NeighborAPRecord) e.nextElement();
			// With an ap field only that host's records are returned; without one, all central
			// records are.
			if (null != msg.stringField("ap")) {
				if (!msg.stringField("ap").equals(apinfo.getHostIP()))
					continue;
			}

			nr = new NeighborhoodDetailRecord(apinfo.getHostIP(), apinfo
					.getNbrMac(), apinfo.getSSID(), apinfo.getSignal(), apinfo
					.getChannel(), apinfo.getBeaconInterval(), apinfo
					.getLastBeaconTS(), apinfo.getRate());

			res.add(nr);
		}

		return true;
	}

	/**
	 * Reads the live channel from HostAPD, while mSetWANChannel writes the static-channel setting
	 * instead.
	 */
	private boolean mGetWANChannel(InvocationMessage msg, InvocationResult res) {
		final String intfname = msg.stringField("wlan_name");
		ChannelRecord cr = new ChannelRecord();
		cr.field("channel_number", HostAPD.getHostAPD().getRadioChannel(
				intfname));

		res.add(cr);

		return true;
	}

	private boolean mSetWANChannel(InvocationMessage msg)
			throws LSQLException, XMLRepresentationException, IOException,
			MalformedHTTPMessageException, SocketException {
		final String ifname = msg.stringField("wlan_name");
		final int chan = msg.intField("channel_number");
		LSQLClient client = new LSQLClient(node.schema());
		// Only the name needs escaping, since the channel is an int; e.g. wlan0 and 6 give
		// <update><radio name="wlan0"><static-channel>6</static-channel></radio></update>.
		final String stmt = "<update><radio name=\"" + xmlAttribute(ifname)
				+ "\"><static-channel>" + chan
				+ "</static-channel></radio></update>";
		client.query(stmt);
		return true;
	}

	private static String xmlAttribute(String value) {
		// String.valueOf turns a null name into the text null instead of throwing; each of the
		// five markup characters is replaced by its entity, so a"b becomes a&quot;b.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean mGetCurrentRecords(InvocationResult res) {
		Enumeration e = this.getCurrentRecords();
		while (e.hasMoreElements()) {
			res.add((GenericRecord) e.nextElement());
		}
		return true;
	}

	static class InstanceManager extends ServiceInstanceManager {

		protected String typeName() {
			return TYPE;
		}

		/**
		 * Creates and registers a monitor for the requested instance name; no thread is started
		 * for it.
		 */
		public Service getInstance(String instanceName, OrchestratorNode node,
				Activator act) throws Exception {
			LocalWirelessNeighborhoodMonitorImpl ret = new LocalWirelessNeighborhoodMonitorImpl(
					node);
			act.addService(instanceName, ret);
			return ret;
		}
	}

}
