package com.selrario.cldc.clustermembership;

import com.selrario.cldc.orchestrator.OrchestratorNode;

/**
	To be used to support invocations on manually added access points.
	This class exists purely as a phantom object identified only by its
	IP address, to allow transmission of messages to it.
*/
public class ManualClusterMember extends ClusterMember {
	public ManualClusterMember(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public String ipAddress() {
		return ipAddress;
	}
	
	public boolean isNode(OrchestratorNode node) {
		return false;
	}
	
	public String id() {
		return ipAddress;
	}
	
	public String location() {
		return "phantom test ap";
	}
	
	public String radioMacs() {
		return "";
	}
	
	private final String ipAddress;
}
