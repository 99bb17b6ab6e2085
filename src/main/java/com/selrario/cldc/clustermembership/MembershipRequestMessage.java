/*
 * Membership request carrying the sender's configured location and its radio MAC addresses. The
 * node-based constructor fills both fields before the message is sent. On receipt, the membership
 * agent decides whether to accept or deny. ReceivedClusterMember later reads these fields back
 * through location() and radioMacs().
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.hostapd.HostAPD;
import com.selrario.cldc.hostapd.HostAPDRadio;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MembershipRequestMessage extends Message {
	public MembershipRequestMessage(ReplyMechanism mechanism, XMLRecord record)
	throws XMLRepresentationException {
		super(mechanism, record);
	}
	
	public MembershipRequestMessage(OrchestratorNode node) 
	throws ElementNotFoundException {
		super(node);
		field("location", 
			  node.configurationModel().getOrchestratorConfig().location());
		// Must run after super(node), since it adds fields to the message that super creates.
		addRadios();  
	}
	
	/**
		add radio MAC data about this node to the outgoing message, as a
		comma separated list of the MAC addresses reported by hostapd
	*/

	private void addRadios() {
		HostAPD hostapd = HostAPD.getHostAPD();
		String mac = "";
		Enumeration e = hostapd.radios().elements();
		while (e.hasMoreElements()) {
			String name = ((HostAPDRadio)e.nextElement()).name();
			hostapd.getRadioBand(name);
			String radioMac = hostapd.getRadioMac(name);
			// A comma is placed only between entries, so two radios give "mac1,mac2" with no
			// trailing comma; each MAC is trimmed first.
			if (mac.length() > 0) {
				mac = mac + ",";
			}
			mac = mac + radioMac.trim();			
		}
		// The membership list splits this comma list when it searches members by MAC address.
		field("wlan_mac", mac);
	}
	
	/**
		hand this request to the node's membership agent.
	*/
	
	public void onReceipt(OrchestratorNode node) 
	throws SocketException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, LSQLException, APConfException {
		node.membershipAgent().handleMembershipRequest(this);
	}
	
	public static final String TYPE = "MembershipRequestMessage";
	
	public String typeName() {
		return TYPE;
	}
	
	/**
		return the location of the requesting node
	*/
	
	public String location() {
		// Returns the location field written by the node-based constructor, or the one carried in
		// a received record.
		return field("location");
	}
	
	public String radioMacs() {
		return field("wlan_mac");
	}
}
