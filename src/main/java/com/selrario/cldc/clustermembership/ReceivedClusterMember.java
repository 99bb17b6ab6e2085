package com.selrario.cldc.clustermembership;

import com.selrario.cldc.orchestrator.OrchestratorNode;

/**
	represents a cluster member that exists because a membership request
	was received and used to create the wrapper <ClusterMember> object.
*/

class ReceivedClusterMember extends ClusterMember {
	public ReceivedClusterMember(MembershipRequestMessage message) {
		this.message = message;
	}
	
	public String ipAddress() {
		return message.getSenderIp();
	}
	
	public String location() {
		return message.location();
	}
	
	public boolean isNode(OrchestratorNode node) {
		return id().equals(node.getNodeId());
	}
	
	public String id() {
		return message.getSenderId();
	}
	
	public String radioMacs() {
		return message.radioMacs();
	}
	
	private final MembershipRequestMessage message;
}
