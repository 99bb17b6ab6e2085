/*
 * A cluster message that asks a node for its configuration. On receipt, the node's synchronization
 * agent replies with the node's configuration model as a synchronization set. One constructor
 * rebuilds the message from a received record and its reply mechanism; the other builds an
 * outgoing message from the sending node.
 */
package com.selrario.cldc.synchronization;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;

public class RequestSynchronizationMessage extends Message {

    /**
     * The same string that typeName returns, naming this kind of message.
     */
    public static final String TYPE = "RequestSynchronizationMessage";
	
    public RequestSynchronizationMessage(ReplyMechanism replyMechanism, XMLRecord xmlRecord)
            throws XMLRepresentationException {
        super(replyMechanism, xmlRecord);
    }

    public RequestSynchronizationMessage(OrchestratorNode node) throws ElementNotFoundException {
        super(node);
    }
    
    public void onReceipt(OrchestratorNode node) throws ElementNotFoundException,
            SocketException, IOException {
        node.synchronizationAgent()
                .handleSynchronizationRequest(this);
    }

    public String typeName() {
        return TYPE;
    }

}
