package com.selrario.cldc.clustermastering;

import com.selrario.cldc.net.MacAddress;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

public class MasterCriteria {
    //MEMBERS starts at the byte above the 6-byte MAC address
    private static final long MEMBERS = 1L << 8 * 6;
    
    //PRECEDENCE starts at the bit below the sign bit: up to 254 times it stays positive and above any member count
    private static final long PRECEDENCE = 1L << 8 * 7 - 1;

    private final OrchestratorNode node;

    private int ourSlaves = 0;

    private String clusterId = "non_member";

    private boolean becomeMaster = false;
    
    private static long startTime = System.currentTimeMillis();

    private static int timeout = 600;
    
    private static float precedenceScale = 253f / (float) timeout;

    /**
     * Scores an announcement for master state: precedence weighs most,
     * then the sender's member count, then the sender's MAC address.
     * 
     * @return a score where a higher value indicates a preferred master
     */
    public synchronized long messageScore(AnnounceMasterMessage msg) {
        long score = 0L;
        score += new MacAddress(msg.getSenderId()).asLong();
        score += MEMBERS * msg.members();
        score += PRECEDENCE * Math.max(0, msg.precedence());
        return score;
    }
    
    public MasterCriteria(OrchestratorNode that) {
        this.node = that;
    }
    
    public synchronized void setMembers(int slaves) {
        this.ourSlaves = slaves;
    }
    
    public synchronized void setClusterId(String id) {
        this.clusterId = id;
    }
    
    private void debug(String msg) {
        Log.debug("MasterCriteria", msg);
    }

    public synchronized String getClusterID() {
        return clusterId;
    }

    public int members() {
        return ourSlaves;
    }

    public synchronized void reset() {
        this.ourSlaves = 0;
        this.clusterId = "non_member";
        this.becomeMaster = false;
    }

    public synchronized void setBecomeMaster() {
        this.becomeMaster = true;
    }
    
    private final int uptime() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public int precedence() {
        if (!becomeMaster) {
            return 0;
        }
        // scaled down with uptime, to 1 once the timeout has passed, so it is never 0 when set
        return 1 + (int)(Math.max(0, timeout-uptime()) * precedenceScale);
    }
}
