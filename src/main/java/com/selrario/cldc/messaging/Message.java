package com.selrario.cldc.messaging;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;

/**
 * All messages in an Instant802 must extend this class.  It is an abstract
 * class, requiring that all extending classes implement the method onReceipt().
 */
public abstract class Message extends GenericRecord
{
    // Integer version number of the protocol. 
    /** 
     * This field identifies the protocol version number. 
     */
    private static final String    PROTOCOL_VERSION     = "protocol_version";

    /** 
     * This field identifies the protocol revision number.  
     */
    private static final String    PROTOCOL_REVISION    = "protocol_revision";

    /** 
     * This field identifies the model number for this device.
     */
    private static final String    MODEL_NUMBER         = "model_number";

    /** 
     * This field identifies the unique ID of the sender. 
     */
    private static final String    SENDER_ID            = "sender_id";

    /** 
     * This field identifies the IP address of the sender. 
     */
    private static final String    SENDER_IP            = "sender_ip";

    /** 
     * This field identifies the cluster ID of the sender. 
     */
    private static final String    CLUSTER_ID           = "cluster_id";
    
    /**
     * This field identifies the sequence number of the sender.
     */
    private static final String    SEQUENCE_NUMBER      = "sequence_number";
    
    /**
     * Values a received message must match exactly in checkProtocolVersion. Changing either
     * rejects peers still on the old numbers.
     */
    static int      PROTOCOL_VERSION_NO  = 1;
    static int      PROTOCOL_REVISION_NO = 14;
    /**
     * setModelNumber replaces this for the whole process. Received messages are compared with the
     * value current at check time.
     */
    static String   SYSTEM_MODEL_NUMBER  = "unspecified instant802";
    
    /**
     * One counter shared by every locally built message in the process.
     */
    private static int    sequence = 0;

    /** 
     * Handles the message once it has been received; every extending
     * class must implement it.
     *
     * @param node the Orchestrator node
     */
    public abstract void onReceipt(OrchestratorNode node)
        throws ElementNotFoundException,
               XMLRepresentationException,
			   IOException,
			   MalformedHTTPMessageException,
               LSQLException,
               APConfException,
               InvalidTimingException,
               SocketException,
               AgentNotRunningException;

    // WARNING: sequenceNumber() is synchronized, this may be
    // a performance problem in the future.
    private synchronized static int sequenceNumber()
    {
        // Post-increment, so the first message gets 0. Class-level synchronization gives
        // concurrent constructors distinct numbers. After Integer.MAX_VALUE the value wraps to
        // negative.
        return sequence++;
    }
    
	// used to send replies back to the sender of a received message
	private ReplyMechanism toReply;

    /**
     * Create a new <code>Message</code> instance from an XMLRecord.
     *
     * @param toReply
     * @param xmlhelper
     * @exception XMLRepresentationException 
     */
    protected Message(ReplyMechanism toReply, XMLRecord xmlhelper) throws XMLRepresentationException
    {
		// Only this constructor sets the reply path. sendReply needs a message built here, not one
		// built from a node.
		this.toReply = toReply;
        makeFromXMLRecord(xmlhelper);
    }

    /**
     * Create a local <code>Message</code> instance.
     *
     * @param node
     * @exception ElementNotFoundException 
     */
    protected Message(OrchestratorNode node) throws ElementNotFoundException
    {
        // Every local message carries these headers. The first three are what receivers check in
        // checkProtocolVersion.
        intField(PROTOCOL_VERSION, PROTOCOL_VERSION_NO);
        intField(PROTOCOL_REVISION, PROTOCOL_REVISION_NO);
        field(MODEL_NUMBER, SYSTEM_MODEL_NUMBER);
        // node must supply an id, an admin interface with an IP address, and master criteria with
        // a cluster id.
        field(SENDER_ID, node.getNodeId());
        field(SENDER_IP, node.adminInterface().ipAddress());
        field(CLUSTER_ID, node.masterCriteria().getClusterID());
        // Each constructed message consumes exactly one sequence number.
        intField(SEQUENCE_NUMBER, sequenceNumber());
    }

    public static void setModelNumber(String modelNumber) { SYSTEM_MODEL_NUMBER = modelNumber; }
    
    public int protocolVersion() { return intField(PROTOCOL_VERSION); }
    public int protocolRevision() { return intField(PROTOCOL_REVISION); }
    public String modelNumber() { return field(MODEL_NUMBER); }
    public String getClusterId() { return field(CLUSTER_ID); }
    public String getSenderId() { return field(SENDER_ID); }
    public String getSenderIp() { return field(SENDER_IP); }

	// send an informational reply back to the originator
	public void sendReply(OrchestratorNode node, Message reply) throws IOException, SocketException
	{
        // The reply goes to the IP the sender wrote into its own header, not to the address the
        // datagram came from.
        toReply.sendMessage(reply, getSenderIp());
		
	}

    public boolean fromMember()
    {
        // A cluster id of "non_member" marks a sender outside any cluster.
        return !(getClusterId().equals("non_member"));
    }
    
    public void checkProtocolVersion() throws BadMessageException
    {
        // Checks run in the order version, revision, model number. Only the first mismatch is
        // thrown, as its own BadMessageException subclass.
        if (protocolVersion() != PROTOCOL_VERSION_NO)
            throw new ProtocolVersionException("message is protocol version " + 
                                               protocolVersion() + " expecting " +
                                               PROTOCOL_VERSION_NO);
        if (protocolRevision() != PROTOCOL_REVISION_NO)
            throw new ProtocolRevisionException("message is protocol revision " + 
                                               protocolRevision() + " expecting " +
                                                PROTOCOL_REVISION_NO);
        if (!modelNumber().equals(SYSTEM_MODEL_NUMBER))
            throw new ModelNumberException("model number is " + modelNumber() + " expecting " +
                                           SYSTEM_MODEL_NUMBER);
    }
}
