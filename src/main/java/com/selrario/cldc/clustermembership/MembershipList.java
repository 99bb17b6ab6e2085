package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.MasterCriteria;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.deviceconfiguration.ConfigurationModel;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.SimpleCommaDelimParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	The cluster membership constitutes the set of cluster members that are part of 
	this cluster.  This data is held in two places
	(1) ClusteredAP objects
	(2) MasterCriteria
	
	All access goes through the synchronized methods on this class.
	
	This class maintains the membership list as both the ClusteredAPs of the 
	configuration model and the MasterCriteria.  removing or adding elements
	to this list really means removing or adding them to any and all of these
	lists.
*/

public class MembershipList {
	public MembershipList(MasterCriteria criteria, ConfigurationModel model) {
		this.criteria = criteria;
		this.model = model;
	}
	
	public synchronized void populate() {
		synchronized (model) {
			Enumeration e = model.getClusteredAPs();
			table.clear();
			while (e.hasMoreElements()) {
				ClusteredAP ap = (ClusteredAP)e.nextElement();
				table.put(ap.id(), ap);
			}
			updateCriteria();
		}
	}
	
	private final void updateCriteria() {
		criteria.setMembers(table.size());
	}
	
	/**
		add a member to the cluster
	*/
	
	public synchronized void addMember(ReceivedClusterMember member) 
	throws LSQLException, APConfException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, SocketException {

		synchronized (model) {
			ClusteredAP existingMember = (ClusteredAP)table.get(member.id());
			if (null == existingMember) {
				add(member);
			} else if (! (existingMember.ipAddress().equals(member.ipAddress()))) {
				info("member IP address has changed - so updating the list");
				update(member);
			}
		}
	}
	
	private void info(String infoStr) {
		Log.info("MembershipList", infoStr);
	}
	
	private void debug(String debugStr) {
		Log.debug("MembershipList", debugStr);
	}
	
	/**
		find the object related to this member, and change its configuration
		model configuration information
		- ip address
	*/
	
	private synchronized void update(ReceivedClusterMember member) 
	throws LSQLException, APConfException, XMLRepresentationException,
	IOException, MalformedHTTPMessageException, SocketException {
	
		ClusteredAP ap = new ClusteredAP(model.schema(), member);
		
		table.put(member.id(), ap);

		/**
			we are only concerned about updating the ip address
			for now
		*/
		
		Enumeration e = model.getClusteredAPs();
		while (e.hasMoreElements()) {
			ClusteredAP clusterAP = (ClusteredAP)e.nextElement();
			if (clusterAP.id().equals(member.id())) {
				/**
					make sure the AP has changed IP address - no sense
					causing a redistribution if nothing has changed
				*/
				
				if (! (clusterAP.ipAddress().equals(member.ipAddress()))) {
					clusterAP.ipAddress(member.ipAddress());
					model.writeToAPConf();
					model.distributeConfiguration();
				}
			}
		}
		
		updateCriteria();		
	}
	private synchronized void add(ReceivedClusterMember member) 
	throws LSQLException, APConfException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, SocketException {
		/**
			a lock on the model allows only serial access because this
			method is responsible for writing all current ClusteredAP's out
			to the APs configuration file.
		*/
		synchronized (model) {
			ClusteredAP ap = new ClusteredAP(model.schema(), member);
			
			table.put(member.id(), ap);
			model.addObject(ap);
			updateCriteria();
			model.writeToAPConf();
			model.distributeConfiguration();
		}
	}
	
	public synchronized int size() {
		synchronized (model) {
			return table.size();
		}
	}
	
	/**
		return copies of the clustered APs currently held in the table, wrapped as cluster members
	*/
	
	public synchronized Enumeration elements() {
		Vector v = new Vector();
		Enumeration e = table.elements();
		while (e.hasMoreElements()) {
			ClusteredAP ap = (ClusteredAP)e.nextElement();
			v.addElement(new StoredClusterMember(ap));
		}
		return v.elements();
	}
	
	/**
		removes a member from this membership list
		
		keeps the table consistent with the model
	*/
	
	synchronized void removeMember(ClusteredAP member) 
	throws LSQLException, APConfException {
		/**
			removing a single member from the cluster table involves removing it from the
			ConfigurationModel
		*/
		synchronized (model) {
			table.remove(member.id());
			model.deleteObject(member);
			updateCriteria();
		}
	}
	
	/**
		Drop all membership data from the configuration model and the table
	*/
	
	synchronized void removeAll() throws LSQLException, APConfException {
		/**
			removing all members from the cluster table involves removing them from the
			ConfigurationModel
		*/
		synchronized (model) {
			Enumeration e = model.getClusteredAPs();
			
			/**
				copy all the clustered APs out of the model
			*/
			
			Vector vectorizedAPs = new Vector();
			while(e.hasMoreElements()) {
				vectorizedAPs.addElement(e.nextElement());
			}
			
			e = vectorizedAPs.elements();
			/**
				delete them
			*/
			
			while (e.hasMoreElements()) {
				model.deleteObject((ClusteredAP)e.nextElement());
			}
			
			/**
				clear these from the table of cluster members
			*/
			
			table.clear();
		
			updateCriteria();
		}
	}
	
	public synchronized boolean containsMember(
		MembershipRequestMessage message) {
		return table.containsKey(message.getSenderId());
	}
	
	/**
		search MAC address fields of all cluster members for presence
		of this MAC address
	*/
	
	public synchronized boolean containsMember(String macAddress) {
		Enumeration e = table.elements();
		while (e.hasMoreElements()) {
			ClusteredAP ap = (ClusteredAP)e.nextElement();
			if (containsMac(ap.radioMacs(), macAddress))
				return true;
		}
		return false;
	}
	
	public synchronized boolean containsMemberIP(String ipAddress) {
		Enumeration e = table.elements();
		while (e.hasMoreElements()) {
			ClusteredAP ap = (ClusteredAP)e.nextElement();
			if (ap.ipAddress().equals(ipAddress))
				return true;
		}
		return false;
	}
		
	private boolean containsMac(String macString, String macAddress) {
		SimpleCommaDelimParser p = new SimpleCommaDelimParser(macString);
		String addr = null;
		while ((null != (addr = p.nextField()))) {
			if (addr.equals(macAddress))
				return true;
		}
		return false;
	}
	
	private final MasterCriteria criteria;
	private final ConfigurationModel model;
	/**
		maintains the memory based view of membership
		holds members by node ID, and value is ClusteredAP
	*/
	
	private final Hashtable table = new Hashtable();
}
