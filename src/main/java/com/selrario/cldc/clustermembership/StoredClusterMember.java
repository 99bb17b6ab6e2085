package com.selrario.cldc.clustermembership;

import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.orchestrator.OrchestratorNode;

/**
	represents a clustered access point held in the ConfigurationModel
	
	this member is not created at runtime from a message but instead 
	represents a configuration level object held by the orchestrator node
*/

public class StoredClusterMember extends ClusterMember {
	StoredClusterMember(ClusteredAP ap) {
		this.ap = ap;
	}
	
	public String ipAddress() {
		return ap.ipAddress();
	}
	
	public boolean isNode(OrchestratorNode node) {
		return node.getNodeId().equals(ap.id());
	}
	
	public String id() {
		return ap.id();
	}
	
	public String location() {
		return ap.location();
	}
	
	public String radioMacs() {
		return ap.radioMacs();
	}
	
	private ClusteredAP ap;
}
