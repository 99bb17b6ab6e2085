/*
 * Defines the probe the client sends after each receive timeout; whoever receives it answers with
 * a ProbeResponseMessage through sendReply. One constructor rebuilds a probe from a received XML
 * record together with the reply mechanism to answer through, the other builds an outgoing probe
 * from the node.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;

public class ProbeRequestMessage extends Message
{
    /**
     * Returned by typeName(); message handling compares type names as plain strings.
     */
    public static final String TYPE = "ProbeRequestMessage";

    public ProbeRequestMessage(ReplyMechanism replyMechanism, XMLRecord record) throws XMLRepresentationException
    {
        super(replyMechanism, record);
    }

    public ProbeRequestMessage(OrchestratorNode node) throws ElementNotFoundException
    {
        super(node);
    }

    public void onReceipt(OrchestratorNode node)
        throws
            ElementNotFoundException,
            XMLRepresentationException,
            IOException,
            MalformedHTTPMessageException,
            LSQLException,
            APConfException, InvalidTimingException, SocketException, AgentNotRunningException
    {
        // The answer carries nothing beyond what the node-based Message constructor adds; its
        // arrival alone resets the prober's deadline.
        sendReply(node, new ProbeResponseMessage(node));
    }

    /**
     * @see com.selrario.cldc.messaging.Message#typeName()
     */
    public String typeName()
    {
        return TYPE;
    }
}
