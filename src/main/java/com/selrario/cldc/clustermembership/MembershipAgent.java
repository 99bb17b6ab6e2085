package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.io.IOException;
import java.util.Enumeration;

/**
	Controls membership of an orchestrator node in a cluster.

	Each agent consists of an <MembershipList> and associated methods 
	necessary to manage this list.  Since inconsistencies in the agents 
	list of members can have severe effects on the operation of the 
	cluster, most methods are synchronized.
*/

public class MembershipAgent implements ClusterMembership {
	public MembershipAgent(OrchestratorNode node) {
		this.node = node;
		members = new MembershipList(node.masterCriteria(), 
									node.configurationModel()); 
	}
	
	public synchronized Enumeration getMembers() {
		return members.elements();
	}
	
	/**
		test to determine membership state of this node.
		
		the node is a member unless its cluster ID is the non-member
		marker.
	*/
	
	public synchronized boolean isMember() throws ElementNotFoundException {
		return !(node.masterCriteria().getClusterID().equals(NON_MEMBER));
	}
	
	/**
		Start a new cluster identified by this node's ID, with this node
		accepted as a member.
	*/
	
	private synchronized void startCluster() 
	throws SocketException, ElementNotFoundException, 
				 XMLRepresentationException, IOException, 
				 MalformedHTTPMessageException, LSQLException, APConfException {

		setClusterID(node.getNodeId());
		acceptSelf();
		notifyAll();
	}

	/**
		Set the cluster ID of the orchestrator, and write this 
		configuration change to disk.
	*/
	
	private void setClusterID(String clusterID) 
	throws LSQLException, APConfException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, SocketException {
		   	
		node.configurationModel().getOrchestratorConfig().setClusterID(clusterID);
		node.configurationModel().writeToAPConf();
	}
	
	/*
		generate an internal membership request message, and add this
		node as a member through the acceptMember method.
	*/
	
	private final void acceptSelf() throws ElementNotFoundException,
				 LSQLException, APConfException, XMLRepresentationException, 
				 IOException, MalformedHTTPMessageException, SocketException {
		acceptMember(new MembershipRequestMessage(node));
	}
	
	/**
		Make membership decision in response to membership request sent by
		a node wanting to become a cluster member.  
		<pre>
		A membership request indicates that the requesting node desires to be 
		a member of the cluster.  At this point, the decision tree is simple
		- can this node join
		  if yes
		  	- accept the membership
		  else
		  	- reject membership
		</pre>		
	*/
	
	public synchronized void handleMembershipRequest(
		MembershipRequestMessage message) 
	throws SocketException, XMLRepresentationException, IOException,
		   MalformedHTTPMessageException, LSQLException, APConfException {
		if (canJoin(message)) {
			approveMembership(message);
		} else {
			message.sendReply(node, new MembershipDeniedMessage(node));
		}
	}
	
	private final boolean canJoin(MembershipRequestMessage message) {
		if (memberIsNew(message)) {
			if (clusterIsFull())
				return false;
			return acceptingNewMemberships();
		}
		/**
			if we already know about this member, we can accept them
		*/
		
		return true;
	}
	
	private final boolean memberIsNew(MembershipRequestMessage message) {
		return !(members.containsMember(message));
	}
	
	private final void approveMembership(MembershipRequestMessage message) 
	throws XMLRepresentationException, IOException, 
	MalformedHTTPMessageException, LSQLException, APConfException,
	SocketException, ElementNotFoundException {
		
		acceptMember(message);
		message.sendReply(node, new MembershipAcceptedMessage(node));
		node.clusterMasterAgent().makeAnnouncement();
	}
	
	private final boolean acceptingNewMemberships() {
		try {
			return !(node.configurationModel().getOrchestratorConfig().ignoreNewAPs());
		} catch (ElementNotFoundException enfe) {
			error(enfe);
		}
		return false;
	}
	
	
	
	private void error(ElementNotFoundException enfe) {
		Log.error("MembershipAgent", enfe);
	}
	
	
	/*
		perform actions necessary to add an accepted member to the
		cluster
	*/
	
	private synchronized void acceptMember(MembershipRequestMessage message) 
	throws LSQLException, APConfException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, SocketException {
		members.addMember(new ReceivedClusterMember(message));
	}
	
	private final synchronized boolean clusterIsFull() {
		return members.size() >= node.getMembershipSizeLimit();
	}
	
	public synchronized void membershipDenied() {
		node.enterStandalone();
	}
	
	/**
		join the cluster, taking the cluster ID provided by the node that
		accepted the membership.
	*/
	
	public synchronized void membershipAccepted(
		MembershipAcceptedMessage message) 
	throws LSQLException, APConfException, XMLRepresentationException,
		   IOException, MalformedHTTPMessageException, SocketException {
		setClusterID(message.getClusterId());
		notifyAll();
	}
	
	/**
		- start a cluster if this node is not a member
		- accept self otherwise
	*/
	
	public synchronized void controlMembership() 
	throws ElementNotFoundException,
		   SocketException, XMLRepresentationException, IOException,
		   MalformedHTTPMessageException, LSQLException, APConfException {
		   
		if (!(isMember())) {
			startCluster();
		} else {
			acceptSelf();
		}
	}
	
	private void info(String infoStr) {
	}
	
	public int memberCount() {
		return members.size();
	}
	
	public void configurationSynchronized() 
	throws ElementNotFoundException, InvalidTimingException, 
		   SocketException, AgentNotRunningException {
		members.populate();
	}
	
	/**
		Designed for call after cluster master synchronization.
		The expectation here being that once the cluster master has
		been successful in distributing its configuration to the 
		cluster members, it is safe to delete the locally held 
		representations of these ClusteredAP objects.
	*/
	
	public synchronized void dropClusteredAPs() 
	throws LSQLException, APConfException {
		members.removeAll();
	}
	
	/**
		
		The results of this method give the successful caller enough information
		to allow for the flushing of clustered aps from the local
		configuration model.
	*/
	
	public synchronized MarkedForRemoval getMarkedForRemoval() {
		Enumeration e = node.configurationModel().getClusteredAPs();
		MarkedForRemoval marked = new MarkedForRemoval(members, node);
		while (e.hasMoreElements()) {
			ClusteredAP ap = (ClusteredAP)e.nextElement();
			if (ap.isMarkedForRemoval())
				marked.add(ap);
		}
		return marked;
	}
	
	public static final String NON_MEMBER = "non_member";
	
	private final OrchestratorNode node;
	private final MembershipList members;
}
