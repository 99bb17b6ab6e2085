/*
 * Reply sent by a node that approved a membership request. The first constructor rebuilds a
 * received message from its XML record and reply mechanism. The second builds an outgoing one from
 * the local node. On receipt, the receiving node's membership agent adopts the cluster ID the
 * message carries and writes it to the configuration.
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;

public class MembershipAcceptedMessage extends Message {
	public MembershipAcceptedMessage(ReplyMechanism mechanism, XMLRecord record)
	throws XMLRepresentationException {
		super(mechanism, record);
	}
	
	public MembershipAcceptedMessage(OrchestratorNode node) 
	throws ElementNotFoundException {
		super(node);
	}
	
	public void onReceipt(OrchestratorNode node) 
	throws SocketException, XMLRepresentationException, IOException,
		   MalformedHTTPMessageException, LSQLException, APConfException {
		node.membershipAgent().membershipAccepted(this);
	}
	
	/**
	 * The type name that typeName reports for this message.
	 */
	public static final String TYPE = "MembershipAcceptedMessage";
	
	public String typeName() {
		return TYPE;
	}
}
