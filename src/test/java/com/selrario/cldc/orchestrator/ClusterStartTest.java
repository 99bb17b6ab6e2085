/*
 * Starts or reuses the three-node cluster and waits up to 150 s for it to form with node 3 as
 * master. Node 3 logs its connection, nodes 1 and 2 log membership, and every store names node 3
 * as cluster-id and lists all three nodes. Each node's getStatus call must then report server for
 * node 3 and client for the others. member and synced are shared with ClusterJobsTest.
 */
package com.selrario.cldc.orchestrator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Three nodes started together elect the highest br0 MAC and the others join it. */
public class ClusterStartTest {
    static final String MASTER = "02:00:00:00:00:03";

    @BeforeClass
    public static void up() {
        assumeTrue("needs root and ip netns", Cluster.usable());
        Cluster.start(3);
    }

    @AfterClass
    public static void down() {
        if (Cluster.usable())
            Cluster.stop();
    }

    static boolean member(int i) {
        // The newline ending tells this line apart from "connected to cluster.", which the master
        // node logs in these tests.
        return Cluster.log(i).contains("connected to cluster\n");
    }

    static boolean synced(int i) {
        String s = Cluster.store(i);
        return s.contains("<cluster-id>" + MASTER + "</cluster-id>") && s.contains("name=\"02:00:00:00:00:01\"")
                && s.contains("name=\"02:00:00:00:00:02\"") && s.contains("name=\"" + MASTER + "\"");
    }

    @Test
    public void threeNodesFormOneCluster() throws InterruptedException {
        boolean formed = Cluster.await(150, () -> Cluster.log(3).contains("connected to cluster.")
                && member(1) && member(2) && synced(1) && synced(2) && synced(3));
        assertTrue("no cluster within 150 s, see " + Cluster.RUN, formed);
        for (int i = 1; i <= 3; i++) {
            assertTrue("node " + i, Cluster.log(i).contains("node started"));
            String status = Cluster.call(i, "NodeStatusMonitor", "getStatus");
            String mode = i == 3 ? "server" : "client";
            // A failed call gives a null status, which also fails the assertion and shows the
            // status in the message.
            assertTrue("node " + i + ": " + status, status != null && status.contains(">" + mode + "</coordination_mode>"));
        }
    }
}
