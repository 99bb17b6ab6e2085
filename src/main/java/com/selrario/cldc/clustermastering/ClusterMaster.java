/*
 * Holds one master announcement together with the local node, giving the election a candidate it
 * can rank, age and contact. The score is computed once at construction from the node's master
 * criteria, age counts from when the announcement object was created on this node, and the
 * sender's id and IP identify and address the candidate.
 */
package com.selrario.cldc.clustermastering;

import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.DateUtil;
import com.selrario.cldc.util.Log;

import java.io.IOException;

/**
 * Represents a particular advertizement for cluster master status.
 */
public class ClusterMaster {
    private final OrchestratorNode node;
    private final AnnounceMasterMessage message;
    private final long score;
    
    public ClusterMaster(OrchestratorNode node, AnnounceMasterMessage message) {
        this.node = node;
        this.message = message;
        score = node.masterCriteria().messageScore(message);
    }
    
    public long age() {
        return DateUtil.now() - message.getTimestamp();
    }
    
    public String getId() {
        return message.getSenderId();
    }
    
    private void debug(String msg) {
        Log.debug("ClusterMaster", msg);
    }

    public boolean isLocal() {
        // Compares the sender id with this node's id, so a candidate built from this node's own
        // announcement counts as local.
        return getId().equals(node.getNodeId());
    }

    public void sendMessage(Message message)
                    throws IOException {
        this.node.messageReceiver().sendMessage(message,
                                                this.message.getSenderIp());
    }

    public String getAddress() {
        return message.getSenderIp();
    }

    public boolean sentMessage(AnnounceMasterMessage msg) {
        return getId().equals(msg.getSenderId());
    }

    public long score() {
        return this.score;
    }
}
