/*
 * Elects a cluster master among active, non-client nodes that hear each other's announcement
 * broadcasts, and hands the settled winner to getMaster callers. Incoming announcements reach
 * considerCandidate, which keeps the highest-scoring sender as prospect, while an ElectionMonitor
 * thread rebroadcasts a local prospect every 2.5 to 3 seconds until the prospect is over 15
 * seconds old, then promotes it. All state is guarded by this object's monitor, which that thread
 * holds except while waiting.
 */
package com.selrario.cldc.clustermastering;

import com.selrario.cldc.coordination.CoordinationAgent;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.DateUtil;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.ThreadCounter;

public class ClusterMasterAgent2 implements ClusterMasterAgent {
    /**
     * Settled means an announcement older than this many ms; a prospect is promoted only once
     * settled, so a new master passes masterSettled at once.
     */
    private static final long SETTLE_TIME = 15000;
    private static final long REBROADCAST_INTERVAL = 2500;
    /**
     * Exclusive bound of the rebroadcast jitter, so each monitor wait lies between 2500 and 2999
     * ms.
     */
    private static final long MAX_PERTURBATION = 500;
    private static final long MASTER_CONFIRMATION_INTERVAL = 45000;
    
    private long nextMasterAnnouncement = 0;
    
    private ClusterMaster currentMaster;
    
    /**
     * Best candidate of the running election; replacing it restarts the settle clock, since age
     * counts from the new announcement.
     */
    ClusterMaster prospectiveMaster;

    private OrchestratorNode node;

    private ElectionMonitor electionMonitor;

    /**
     * Written without the lock by deactivate and activate, hence volatile.
     */
    volatile boolean active = true;
    
    public ClusterMasterAgent2(OrchestratorNode node) {
        this.node = node;
    }
    
    public long intervalPerterbation() {
        // Time modulo 500: a clock of 1000123 ms gives 123 and a wait of 2623 ms, so nodes drift
        // out of lockstep.
        return (DateUtil.now() % MAX_PERTURBATION);
    }
    
    public synchronized ClusterMaster getMaster()
                    throws ElementNotFoundException, InvalidTimingException,
                                    SocketException, AgentNotRunningException {
        // Loops until a current master older than SETTLE_TIME exists; wait releases this lock so
        // announcements and the monitor thread can proceed.
        while (!masterSettled()) {
            if (!active) {
                throw new AgentNotRunningException("cluster master agent is deactivated");
            }
            if (null == currentMaster) {
                Log.info("null is current master - so starting election");
                startElection();
            }
            try {
                // Sleeps at most until the current master would settle, or 15 s with none;
                // electProspective's notifyAll ends it early.
                this.wait(masterTimeRemaining());
            } catch (InterruptedException e) {
                error(e);
            }
        }
        return currentMaster;
    }
    
    public synchronized void invalidateMaster()
                    throws ElementNotFoundException, SocketException {
        currentMaster = null;
    }

    private synchronized void startElection()
                    throws ElementNotFoundException, SocketException {
        if (!electing()) {
            Log.info("election isn't in progress so sending broadcast");
            AnnounceMasterMessage broadcast = new AnnounceMasterMessage(node);
            node.broadcastMessage(broadcast);
            // A prospect received earlier is kept; only an empty slot takes this node's own
            // announcement.
            if (prospectiveMaster == null) {
                setProspective(new ClusterMaster(node,broadcast));
            }
            startMonitor();
        } else {
            Log.info("election already in progress");
        }
    }
    
    void error(Exception e) {
        Log.error("ClusterMasterAgent2",e);
    }

    private synchronized boolean masterSettled() {
        if (null == currentMaster) {
            return false;
        }
        return currentMaster.age() > SETTLE_TIME;
    }

    public synchronized void handleMasterAnnouncement(
                    AnnounceMasterMessage announce)
                    throws ElementNotFoundException, SocketException {
        if (participating()) {
            considerCandidate(announce);
        }
    }

    public void makeAnnouncement()
                    throws ElementNotFoundException, SocketException {
            node.broadcastMessage(new AnnounceMasterMessage(node));
    }
    
    private synchronized void considerCandidate(AnnounceMasterMessage res)
                    throws ElementNotFoundException, SocketException {
        // With no prospect yet, this node enters its own candidacy so the incoming announcement is
        // compared against it.
        if (null == prospectiveMaster) {
            setProspective(new ClusterMaster(node,new AnnounceMasterMessage(node)));
        }
        if (!electing()) {
            try {
                startMonitor();
            } catch (Exception e) {
                error(e);
            }
        }
        // Repeats from the current prospect are ignored, so its settle clock keeps running.
        if (!prospectiveMaster.sentMessage(res)) {
            long score = criteria().messageScore(res);
            // Only a strictly higher score replaces the prospect, so ties keep the existing one.
            if (score > prospectiveMaster.score()) {
                setProspective(new ClusterMaster(node,res));
            } else if (prospectiveMaster.isLocal()) {
                // we still beat the candidate, so remind the others
                node.broadcastMessage(new AnnounceMasterMessage(node));
            }
        }
    }
    
    private MasterCriteria criteria() {
        return node.masterCriteria();
    }
    
    synchronized void setProspective(ClusterMaster prospectiveMaster) {
        this.prospectiveMaster = prospectiveMaster;
    }
    
    public void deactivate() {
        active = false;
    }
    
    public void activate() {
        active = true;
    }
    
    synchronized boolean prospectiveSettled() {
        return null!=prospectiveMaster?prospectiveMaster.age() > SETTLE_TIME :false;
    }

    long prospectiveTimeRemaining() {
        return null!=prospectiveMaster? SETTLE_TIME - prospectiveMaster.age():SETTLE_TIME;
    }
    
    long masterTimeRemaining() {
        return null!=currentMaster? SETTLE_TIME - currentMaster.age():SETTLE_TIME;
    }
    
    private boolean participating() {
        boolean client = coordinationAgent().isClient();
        return active && !client;
    }
    
    synchronized void electProspective() {
        if (currentMaster != null) {
            // Re-electing the same node only drops the prospect, keeping the older master object
            // and signalling no change.
            if (!currentMaster.getId().equals(prospectiveMaster.getId())) {
                acceptProspective();
                masterChanged();
            } else {
                prospectiveMaster = null;
            }
        } else {
            acceptProspective();
            masterChanged();
        }
        notifyAll();
    }

    private void acceptProspective() {
        currentMaster = prospectiveMaster;
        prospectiveMaster = null;
    }
    
    synchronized boolean electing() {
        return electionMonitor != null;
    }
    
    synchronized void setMonitor(ElectionMonitor m) {
        electionMonitor = m;
    }
    
    synchronized void startMonitor() {
        // Checked under the lock so at most one monitor thread exists; the thread clears the field
        // on exit.
        if (null == electionMonitor) {
            electionMonitor = new ElectionMonitor(this, this);
            electionMonitor.start();
        }
    }
    
    private void masterChanged() {
        coordinationAgent().masterChanged();
    }
    
    private CoordinationAgent coordinationAgent() {
        return node.coordinationAgent();
    }
    
    public synchronized void confirmMaster() {
        // Allows one broadcast per 45 s; nextMasterAnnouncement starts at 0, so the first call
        // always broadcasts.
        if (DateUtil.now() > nextMasterAnnouncement) {
            nextMasterAnnouncement = DateUtil.now() +
                MASTER_CONFIRMATION_INTERVAL;
            try {
                this.makeAnnouncement();
            } catch (ElementNotFoundException e) {
                error(e);
            } catch (SocketException e) {
                error(e);
            }
        }
    }
    
    public ClusterMaster currentMaster() {
        return currentMaster;
    }
    
    /**
     * Re-advertizes the local candidate until the prospective master has
     * settled, then elects it.
     */
    private static class ElectionMonitor extends Thread {        
        private final ClusterMasterAgent agent;
        private final ClusterMasterAgent2 owner;

        ElectionMonitor(ClusterMasterAgent2 owner, ClusterMasterAgent agent) {
            this.owner = owner;
            this.agent = agent;
            ThreadCounter.register(this);
        }
        public void run() {
            // Holds the agent's lock for the whole election, releasing it only inside wait, so
            // announcements are handled between rebroadcasts.
            synchronized (agent) {
                try { 
                    while (!owner.prospectiveSettled()) {
                        readvertize();
                        try {
                            long interval = (owner.intervalPerterbation() + REBROADCAST_INTERVAL);
                            agent.wait(interval);
                        } catch (InterruptedException e) {
                            owner.error(e);
                        }
                    }
                    // A deactivation during the election discards the prospect instead of electing
                    // it.
                    if (owner.active) {
                        owner.electProspective();
                    } else {
                        owner.setProspective(null);
                    }
                } finally {
                    // Runs even if election throws, so electing() turns false and a later call can
                    // start a fresh monitor.
                    owner.setMonitor(null);
                }
            }
        }

        private void readvertize() {
            // Only a local prospect is re-announced, keeping this node's candidacy visible until
            // it settles.
            if (owner.prospectiveMaster.isLocal()) {
                try {
                    owner.makeAnnouncement();
                } catch (ElementNotFoundException e) {
                    owner.error(e);
                } catch (SocketException e) {
                    owner.error(e);
                }
            }
        }
        
        public boolean electing() {
            return isAlive();
        }
    }
}
