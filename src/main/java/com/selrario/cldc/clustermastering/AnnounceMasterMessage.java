package com.selrario.cldc.clustermastering;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.DateUtil;

/**
 * This message announces that the sender thinks he should be master.
 * All communication agents on the same subnet can hear each others'
 * advertizements, and they compare with their own advertizements to
 * try to determine which node should be master.
 * 
 * The message carries the sender's member count, its precedence and
 * whether the sender is the coordination server.
 */
public class AnnounceMasterMessage extends Message {
    private static final String MEMBERS = "members";
    private static final String PRECEDENCE = "precedence";
    public static final String COORDINATOR = "coordinator";
    public static final String TYPE = "AnnounceMasterMessage";
    
    private final long timestamp;
    
    public AnnounceMasterMessage(ReplyMechanism r, XMLRecord record)
                                    throws XMLRepresentationException {
        super(r, record);
        this.timestamp = DateUtil.now();
    }
    
    /**
     * Create a new announcement message for the given node.
     */
    public AnnounceMasterMessage(OrchestratorNode node)
                    throws ElementNotFoundException {
        super(node);
        fromCoordinator(node.coordinationAgent().isServer());
        members(node.masterCriteria().members());
        precedence(node.masterCriteria().precedence());
        timestamp = DateUtil.now();
    }
    
    private void members(int members) {
        intField(MEMBERS, members);
    }
    
    private void precedence(int preferred) {
        intField(PRECEDENCE, preferred);
    }
    
    public int precedence() {
        return intField(PRECEDENCE);
    }
    
    public void onReceipt(OrchestratorNode node)
            throws ElementNotFoundException, SocketException {
        node.clusterMasterAgent().handleMasterAnnouncement(this);
    }
            
    public String typeName() {
        return TYPE;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean fromCoordinator() {
        return booleanField(COORDINATOR);
    }
    
    private void fromCoordinator(boolean f) {
        booleanField(COORDINATOR, f);
    }

    public int members() {
        return intField(MEMBERS);
    }
}
