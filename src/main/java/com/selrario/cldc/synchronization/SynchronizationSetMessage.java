/*
 * Carries a node's configuration objects as an ObjectList in the CURRENT_OBJECTS field of a
 * cluster message. The sending side builds it from a node and the list; the receiving side
 * rebuilds it from an XML record and its reply mechanism. On receipt it sets the node's cluster
 * status, then hands itself to SynchronizationAgent.synchronize. That method reads the list back
 * through currentObjects, updates and stores the configuration model, and patches the live
 * configuration.
 */
package com.selrario.cldc.synchronization;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.deviceconfiguration.ObjectList;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.io.IOException;

public class SynchronizationSetMessage extends Message {

    
    public static final String CURRENT_OBJECTS = "current_objects";
    
    public static final String TYPE = "SynchronizationSetMessage";
	
    public SynchronizationSetMessage (ReplyMechanism replyMechanism, XMLRecord record)
                    throws XMLRepresentationException {
                super(replyMechanism, record);
    }

    public SynchronizationSetMessage(OrchestratorNode node, ObjectList objectList) throws ElementNotFoundException {
        super(node);
        field(CURRENT_OBJECTS, objectList);
    }

    public void onReceipt(OrchestratorNode node) throws ElementNotFoundException,
    XMLRepresentationException, IOException, MalformedHTTPMessageException, LSQLException, APConfException, InvalidTimingException, SocketException, AgentNotRunningException {
        
        // The status is set before synchronizing, so it shows while the update runs, and nothing
        // here resets it if synchronize throws.
        node.nodeStatusRecord()
                .setClusterStatus(
                        "processing configuration update from cluster"); 
        
        node.synchronizationAgent()
                .synchronize(this);
    }

    public String typeName() {
        return TYPE;
    }
    
    public ObjectList currentObjects() {
        // Reads the list from the same field that the sending constructor fills.
        return objectsField(CURRENT_OBJECTS);
    }

}
