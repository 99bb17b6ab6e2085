/*
 * Reply sent when a membership request is refused, because the cluster is full or new APs are
 * being ignored. On receipt, the requesting node's membership agent puts it into standalone mode.
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

public class MembershipDeniedMessage extends Message {
	public MembershipDeniedMessage(ReplyMechanism mechanism, XMLRecord record)
	throws XMLRepresentationException {
		super(mechanism, record);
	}
	
	public MembershipDeniedMessage(OrchestratorNode node) 
	throws ElementNotFoundException {
		super(node);
	}
	
	public void onReceipt(OrchestratorNode node) 
	throws SocketException {
		node.membershipAgent().membershipDenied();
	}
	
	/**
	 * The type name that typeName reports for this message.
	 */
	public static final String TYPE = "MembershipDeniedMessage";
	
	public String typeName() {
		return TYPE;
	}
}
