/*
 * Defines the answer to a probe; on receipt it hands itself to the node's coordination agent. In
 * CoordinatorClient, handleProbeResponse resets the probe deadline, while in CoordinatorServer it
 * does nothing.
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

/**
 *
 * Response to a probe request, when getting this response the prober
 * knows that the node it probed is still up.
 *
 */
public class ProbeResponseMessage extends Message
{
    /**
     * Listed among the types accepted in CoordinatorClient.maintainSynchronization; a different
     * string would make the client reject probe answers with MessageNotUnderstoodException.
     */
    public static final String TYPE="ProbeResponseMessage";

    public ProbeResponseMessage(ReplyMechanism replyMechanism, XMLRecord record) throws XMLRepresentationException
    {
        super(replyMechanism, record);
    }

    public ProbeResponseMessage(OrchestratorNode node) throws ElementNotFoundException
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
        // The message itself is passed, but neither handleProbeResponse in this package reads it;
        // only its arrival matters.
        node.coordinationAgent().handleProbeResponse(this);
    }

    /**
     * @see com.selrario.cldc.messaging.Message#typeName()
     */
    public String typeName()
    {
        return TYPE;
    }
}
