package com.selrario.cldc.nodestatus;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.util.Log;

public class
NodeStatusRecord
extends GenericRecord {
    private String THREADS_USED = "threads_used";
    private String SERVER = "server";
    private String CLIENT = "client";
    private String COORDINATION_MODE =  "coordination_mode";
    private static final String MEMBER_COUNT = "member_count";
    
    private static String TYPE = "NodeStatusRecord";
    private static String CLUSTERING = "cluster_status";
    private static String THREAD_COUNT = "threads";
    private boolean clusterFailed = false;
    
    public String
    typeName() {
        return TYPE;
    }

    /**
        set the cluster status; we ignore dups as well as anything after a failure
        @param status the current cluster status
    */
    public synchronized void
    setClusterStatus(String status) {
        // An unchanged status is dropped, so it is not logged twice. Once clusterFailed is set,
        // every update is dropped. A null status throws NullPointerException.
        if ( ! clusterFailed && ! status.equals(field(CLUSTERING))) {
            field(CLUSTERING,status);
            Log.notice(status);
        }
    }
    
    /**
        clustering has failed, show the failure over the old status
        and set a flag so that the status isn't changed again
    */
    public synchronized void
    setClusterFailureStatus(String f) {
        if ( ! clusterFailed) {
            // Must run before the flag is set, because setClusterStatus drops everything once
            // clusterFailed is true.
            setClusterStatus(
                    "CLUSTER FAILED: " + f);
            clusterFailed = true;
        }
    }

    public void
    setMemberCount(int memberCount) {
        intField(MEMBER_COUNT,memberCount);
    }
    
    public void
    setCoordinationMode(boolean isServer) {
        // Stored as "server" or "client".
        field(COORDINATION_MODE, isServer ? SERVER : CLIENT);
    }
    
    public void
    setThreadCount() {
        // Thread.activeCount() counts threads in the caller's thread group.
        intField(THREAD_COUNT, Thread.activeCount());
    }
    
    public void
    setThreadsUsed(int threadCount) {
        intField(THREADS_USED, threadCount);
    }
}
