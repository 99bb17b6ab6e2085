/*
 * Collects the ClusteredAPs flagged for removal, keyed by id, as gathered by the membership agent.
 * deleteFromConfig removes each one through the shared MembershipList. includesThis reports
 * whether the local node's own id is among them.
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
	Set of cluster members marked for deletion from the configuration.
*/

public class MarkedForRemoval {
	MarkedForRemoval(MembershipList list, OrchestratorNode node) {
		this.list = list;
		this.node = node;
	}
	
	public void deleteFromConfig() 
		throws LSQLException, APConfException {
		
		// Holds the list's monitor for the whole loop, so other synchronized list operations
		// cannot run between removals.
		synchronized (list) {
			Enumeration els = marked.elements();
			while (els.hasMoreElements()) {
				ClusteredAP ap = (ClusteredAP)els.nextElement();
				list.removeMember(ap);
			}
		}
	}
	
	public boolean includesThis() {
		Log.info("checking for " + node.getNodeId() + " in set marked for removal");
		return marked.containsKey(node.getNodeId());
	}
	
	void add(ClusteredAP ap) {
		// A second AP with the same id replaces the earlier entry.
		marked.put(ap.id(), ap);
	}
	
	public Enumeration elements() {
		return marked.elements();
	}
	
	public boolean notEmpty() {
		return marked.size() > 0;
	}
	
	private final MembershipList list;
	private final Hashtable marked = new Hashtable();
	private final OrchestratorNode node;	
}
