/*
 * Runs cluster jobs end to end on the three-node cluster that Cluster drives. Setup gives the hub
 * namespace an address on the nodes' subnet and waits until all three nodes are connected and hold
 * the same membership. Tests act through lsql statements, kill signals and python scripts in the
 * hub namespace, then poll logs and stores with Cluster.await. A log length taken before each
 * action makes later checks look only at lines written after it.
 */
package com.selrario.cldc.orchestrator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cluster jobs end to end on one three-node cluster, in name order: each test starts
 * from the state the one before left (master node 3, after t6 node 2, after t7 node 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterJobsTest {
    /**
     * P is the namespace prefix; the hub namespace is P-hub and node i's namespace is P-n<i>, as
     * signal uses it.
     */
    static final String P = System.getenv().getOrDefault("CLDC_NS", "cldc"), HUB = P + "-hub";
    static final String N1 = "02:00:00:00:00:01", N3 = "02:00:00:00:00:03";

    @BeforeClass
    public static void up() throws InterruptedException {
        // assumeTrue skips the whole class, rather than failing it, when not running as root or
        // without ip netns.
        assumeTrue("needs root and ip netns", Cluster.usable());
        Cluster.start(3);
        Cluster.run(20, "ip", "-n", HUB, "addr", "add", "10.10.100.2/24", "dev", "hub0");
        assertTrue("no cluster within 150 s", Cluster.await(150, () -> Cluster.log(3).contains("connected to cluster.")
                && ClusterStartTest.member(1) && ClusterStartTest.member(2) && ClusterStartTest.synced(1)
                && ClusterStartTest.synced(2) && ClusterStartTest.synced(3)));
    }

    @AfterClass
    public static void down() {
        // Stopping only where the cluster could run matches setup, which is skipped everywhere
        // else.
        if (Cluster.usable())
            Cluster.stop();
    }

    static void lsql(int i, String op, String origin, String object) {
        // Builds, for example, <lsql><update origin="web">object</update></lsql>. A null result,
        // from a nonzero exit, fails with the operation and node in the message.
        assertNotNull(op + " on node " + i, Cluster.lsql(i, "<lsql><" + op + " origin=\"" + origin + "\">" + object + "</" + op + "></lsql>"));
    }

    /** Node i's log from offset from on. */
    static String logFrom(int i, int from) {
        // from is a log length read earlier, so the substring is only what the node wrote since
        // then.
        return Cluster.log(i).substring(from);
    }

    static boolean logged(int i, int from, String... lines) {
        String log = logFrom(i, from);
        for (String l : lines)
            if (!log.contains(l))
                return false;
        return true;
    }

    static void signal(int i, String sig, boolean loopToo) {
        // Reads each pid's /proc cmdline with NULs turned into spaces, and skips processes that
        // exit in the meantime. Only OrchestratorNode command lines are signalled, and unless
        // loopToo only those starting with "java ". t7 and t9 rely on the node coming back after
        // such a kill, while t6 passes true to kill every match.
        for (String pid : Cluster.run(20, "ip", "netns", "pids", P + "-n" + i).trim().split("\\s+")) {
            String cmd;
            try {
                cmd = new String(Files.readAllBytes(Paths.get("/proc", pid, "cmdline"))).replace('\0', ' ');
            } catch (Exception e) {
                continue;
            }
            if (cmd.contains("OrchestratorNode") && (loopToo || cmd.startsWith("java ")))
                Cluster.run(20, "kill", sig, pid);
        }
    }

    /** Starts a python script in the hub namespace (address 10.10.100.2 on hub0). */
    static Process hubPython(String script) throws Exception {
        return new ProcessBuilder("ip", "netns", "exec", HUB, "python3", "-c", script).redirectErrorStream(true).start();
    }

    static String output(Process p, int seconds) throws Exception {
        // The script must finish within the given time before its output is read, so a hung script
        // fails instead of blocking.
        assertTrue(p.waitFor(seconds, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes());
    }

    /**
     * The template's arguments are the port, one statement run right after bind, and the listening
     * time in seconds. Each datagram is printed as latin-1 text on its own line, and the 0.5 s
     * timeout lets the loop check its deadline. SO_BROADCAST lets the send statement target the
     * .255 address.
     */
    static final String LISTEN = "import socket,time\ns=socket.socket(socket.AF_INET,socket.SOCK_DGRAM)\n"
            + "s.setsockopt(socket.SOL_SOCKET,socket.SO_REUSEADDR,1)\ns.setsockopt(socket.SOL_SOCKET,socket.SO_BROADCAST,1)\n"
            + "s.bind(('0.0.0.0',%d))\ns.settimeout(0.5)\n%s\nend=time.time()+%d\nwhile time.time()<end:\n"
            + " try: print(s.recv(9000).decode('latin-1'),flush=True)\n except socket.timeout: pass\n";

    @Test
    public void t1_discoveryIsAnsweredByAnnouncements() throws Exception {
        String send = "s.sendto(b'<?xml version=\"1.0\" ?><DiscoveryMessage><sender_id>02:00:00:00:00:99</sender_id>"
                + "</DiscoveryMessage>',('10.10.100.255',39851))";
        // One DiscoveryMessage goes to the subnet broadcast on port 39851, and the script listens
        // on that same port for 6 s to catch the announcements.
        String out = output(hubPython(String.format(LISTEN, 39851, send, 6)), 20);
        for (int i = 1; i <= 3; i++) {
            assertTrue(out, out.matches("(?s).*<AnnouncementMessage><protocol_version>1</protocol_version><protocol_revision>14"
                    + "[^\n]*<sender_id>02:00:00:00:00:0" + i + "</sender_id><sender_ip>10.10.100.1" + i
                    + "</sender_ip>[^\n]*<location>lab</location></AnnouncementMessage>.*"));
            assertTrue("node " + i, logged(i, 0, "received message DiscoveryMessage{", "broadcast message: AnnouncementMessage{"));
        }
    }

    @Test
    public void t2_localChangeGoesClusterWide() throws Exception {
        int m3 = Cluster.log(3).length();
        // The change is made on node 1, and it has to reach the stores of nodes 2 and 3 by way of
        // the master, node 3.
        lsql(1, "update", "web", "<radius-user name=\"alice\"><realname>Alice Web</realname></radius-user>");
        assertTrue(Cluster.await(30, () -> Cluster.store(2).contains("<realname>Alice Web</realname>")
                && Cluster.store(3).contains("<realname>Alice Web</realname>")));
        assertTrue(logged(3, m3, "distributing configuration change to cluster"));
    }

    static boolean standalone(int i) {
        String s = Cluster.store(i);
        // A standalone store marks the node non-clusterable with cluster-id non_member and lists
        // no cluster-member entries.
        return s.contains("<clusterable>0</clusterable><cluster-id>non_member</cluster-id>") && !s.contains("<cluster-member");
    }

    @Test
    public void t3_removedMemberGoesStandalone() throws Exception {
        int m1 = Cluster.log(1).length();
        // The master marks node 1 removed. Node 1 must log going standalone and hold a standalone
        // store, and the master must then drop node 1's entry.
        lsql(3, "update", "web", "<cluster-member name=\"" + N1 + "\"><removed>1</removed></cluster-member>");
        assertTrue(Cluster.await(30, () -> logged(1, m1, "removed from cluster - going into standalone mode...",
                "Node " + N1 + " at 10.10.100.11 going into standalone mode now.") && standalone(1)));
        assertTrue(Cluster.await(10, () -> !Cluster.store(3).contains("name=\"" + N1 + "\"")));
        // a standalone node has no master to forward a call to, and says so instead of waiting for one
        String r = Cluster.run(40, true, "bash", new File("stubs/cluster.sh").getAbsolutePath(), "call", "1", "channel-planner", "current_plan");
        assertTrue(r, r != null && r.contains("<class>com.selrario.cldc.clustermastering.AgentNotRunningException</class>"));
    }

    @Test
    public void t4_newMemberIsDeniedWhenFormationIsIgnore() throws Exception {
        lsql(3, "update", "web", "<cluster><formation>ignore</formation></cluster>");
        // Waiting for node 2 to hold the setting shows it is cluster-wide before node 1 tries to
        // rejoin.
        assertTrue(Cluster.await(20, () -> Cluster.store(2).contains("<formation>ignore</formation>")));
        int m1 = Cluster.log(1).length();
        lsql(1, "update", "web", "<cluster><clusterable>1</clusterable></cluster>");
        // Node 1 restarts clustering and tries to connect, but falls back to standalone and never
        // logs joining.
        assertTrue(Cluster.await(90, () -> logged(1, m1, "is exiting standalone mode now.", "clustering restarted.",
                "connecting to cluster...", "going into standalone mode now.") && standalone(1)));
        assertTrue(!logged(1, m1, "joined cluster"));
    }

    @Test
    public void t5_returningNodeRejoinsAndGetsMasterOnlyFields() throws Exception {
        // Formation goes back to accept. setupshown and a new user are changed on the master while
        // node 1 is still outside the cluster.
        lsql(3, "update", "web", "<cluster><formation>accept</formation><setupshown>0</setupshown></cluster>");
        lsql(3, "insert", "web", "<radius-user name=\"bob\"><username>bob</username><realname>Bob</realname>"
                + "<nt_password_hash>EELOKLNIDFCBILGNBBHEEEBBFPJGJIOK</nt_password_hash><disabled>0</disabled></radius-user>");
        assertTrue(Cluster.await(20, () -> Cluster.store(2).contains("<realname>Bob</realname>")));
        // Before rejoining, node 1 must have neither the new user nor the master's setupshown
        // value.
        assertTrue(!Cluster.store(1).contains("Bob") && Cluster.store(1).contains("<setupshown>1</setupshown>"));
        int m1 = Cluster.log(1).length();
        lsql(1, "update", "web", "<cluster><clusterable>1</clusterable></cluster>");
        // After rejoining, node 1 must hold the full membership, the new user and the master's
        // setupshown 0.
        assertTrue(Cluster.await(90, () -> logged(1, m1, "is exiting standalone mode now.", "clustering restarted.",
                "joined cluster - trying to synchronize configurations", "connected to cluster\n")
                && ClusterStartTest.synced(1) && Cluster.store(1).contains("<realname>Bob</realname>")
                && Cluster.store(1).contains("<setupshown>0</setupshown>")));
    }

    @Test
    public void t6_masterLossLeadsToNewMaster() throws Exception {
        int m1 = Cluster.log(1).length(), m2 = Cluster.log(2).length();
        // Node 3 is killed in finally, with loopToo, so it stays down for the later tests even if
        // the wait fails.
        signal(3, "-STOP", false); // silent, as a hung or unplugged node; a killed one closes its connections
        try {
            // Both remaining nodes must log the failed probe. Node 2 must then log its own
            // connection, and node 1 must log joining and connecting after the probe failure.
            assertTrue(Cluster.await(150, () -> logged(2, m2, "coordinator failed to respond to a probe request (")
                    && logged(1, m1, "coordinator failed to respond to a probe request (")
                    && logFrom(2, m2).contains("connected to cluster.")
                    && logFrom(1, m1).matches("(?s).*probe request.*joined cluster.*connected to cluster\n.*")));
        } finally {
            signal(3, "-KILL", true);
        }
        // Node 2 now reports coordination mode server.
        assertTrue(Cluster.call(2, "NodeStatusMonitor", "getStatus").contains(">server</coordination_mode>"));
    }

    @Test
    public void t7_restoredConfigWinsElectionAndIsCleared() throws Exception {
        // Node 1's store is flagged as restored before its java process is killed. On restart the
        // flag must win the election, and node 1 must then reset it to 0.
        lsql(1, "update", "orchestrator", "<cluster><config_restored>1</config_restored></cluster>");
        int m1 = Cluster.log(1).length(), m2 = Cluster.log(2).length();
        signal(1, "-KILL", false);
        assertTrue(Cluster.await(120, () -> logged(1, m1, "node started", "connected to cluster.")
                && logged(2, m2, "joined cluster - trying to synchronize configurations", "connected to cluster\n")));
        assertTrue(Cluster.store(1).contains("<config_restored>0</config_restored>"));
        // precedence=2\d\d accepts any three-digit precedence from 200 to 299, e.g. 250, announced
        // with node 1's id.
        assertTrue(logFrom(2, m2).matches("(?s).*AnnounceMasterMessage\\{precedence=2\\d\\d, sender_id=" + N1 + ",.*"));
        assertTrue(Cluster.call(1, "NodeStatusMonitor", "getStatus").contains(">server</coordination_mode>"));
        assertTrue(Cluster.call(2, "NodeStatusMonitor", "getStatus").contains(">client</coordination_mode>"));
    }

    @Test
    public void t8_adminAddressChangeRestartsNode() throws Exception {
        int m2 = Cluster.log(2).length();
        // Changing node 2's br0 address must make the node exit with status 0 and be started
        // again, in that order in the log.
        lsql(2, "update", "web", "<interface name=\"br0\"><ip>10.10.100.22</ip></interface>");
        assertTrue(Cluster.await(30, () -> logFrom(2, m2).matches("(?s).*node exited with status 0, starting it again.*node started.*")));
    }

    @Test
    public void t9_remoteLogReachesLogHostFiltered() throws Exception {
        // The log level is 5 and the log host is the hub address. The listener binds port 514 for
        // 15 s, and the one-second sleep gives it time to bind before node 2 is killed and
        // restarts.
        lsql(2, "update", "orchestrator", "<debug><olevel>5</olevel><ologhost>10.10.100.2</ologhost></debug>");
        Process listener = hubPython(String.format(LISTEN, 514, "", 15));
        Thread.sleep(1000);
        signal(2, "-KILL", false);
        String out = output(listener, 30);
        assertTrue(out, out.contains("10.10.100.12 kaffe: ") && out.contains("] node started\n"));
        for (String line : out.split("\n"))
            assertTrue(line, line.matches("<(8|9|1[0-3])>\\[.*"));
    }
}
