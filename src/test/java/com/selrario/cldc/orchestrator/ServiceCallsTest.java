/*
 * Drives one three-node cluster, started once for the class, through its management services and
 * checks the XML replies. Tests run in name order, and later ones rely on state left by earlier
 * ones: the station files from c, the user bob from e, the energy threshold 60 and stopped planner
 * from g, all of which h and i expect. Every service call goes through sh and call, which run
 * stubs/cluster.sh. The helpers all and one pull tag texts out of a reply, and store and
 * staticChannel read a node's store. main is not a test: h_invokeMethod starts it in node 1's
 * namespace to call the services directly.
 */
package com.selrario.cldc.orchestrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.selrario.cldc.clustermembership.ManualClusterMember;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The services on TCP 39852 on one three-node cluster, through the management client (members
 * forward to the master) and, from node 1's namespace, ClusterMember.InvokeMethod; then the channel plan: the
 * master is removed, node 2 takes over, gathers nodes 1 and 2 at once and plans their channels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceCallsTest {
    static final String IP1 = "10.10.100.11", IP2 = "10.10.100.12", NONE = "<InvocationResult></InvocationResult>";
    static final String LWNM = "LocalWirelessNeighborhoodMonitor", CP = "channel-planner";

    @BeforeClass
    public static void up() throws InterruptedException {
        // An assumption failure skips the class instead of failing it on hosts without the needed
        // privileges.
        assumeTrue("needs root and ip netns", Cluster.usable());
        Cluster.start(3);
        // Only nodes 1 and 2 are checked for sync and membership; node 3 is the node a_nodeStatus
        // expects in server mode.
        assertTrue("no cluster within 150 s, see " + Cluster.RUN, Cluster.await(150, () -> ClusterStartTest.synced(1)
                && ClusterStartTest.synced(2) && ClusterStartTest.member(1) && ClusterStartTest.member(2)));
    }

    @AfterClass
    public static void down() {
        // Guarded because up may have been skipped by its assumption, leaving no cluster to stop.
        if (Cluster.usable())
            Cluster.stop();
    }

    /** Output of cluster.sh ARGS whatever its exit status (an error reply exits 1); "" if it could not run. */
    static String sh(String... args) {
        // The script path is resolved against the working directory, so the tests must run from
        // the project root.
        List<String> cmd = new ArrayList<>(List.of("bash", new File("stubs/cluster.sh").getAbsolutePath()));
        cmd.addAll(List.of(args));
        String out = Cluster.run(40, true, cmd.toArray(new String[0]));
        // Mapping null to "" lets callers use contains and regexes on every result without null
        // checks.
        return out == null ? "" : out.trim();
    }

    static String call(int i, String... serviceMethodParams) {
        // Joining on newlines and splitting again gives each parameter its own argument, so a
        // value with spaces, such as bob's XML record, stays whole, while a value with a newline
        // would be split. For example, call(2, "SystemHealthMonitor", "getHealthRecord") runs
        // cluster.sh call 2 SystemHealthMonitor getHealthRecord.
        return sh(("call\n" + i + "\n" + String.join("\n", serviceMethodParams)).split("\n"));
    }

    static List<String> all(String xml, String tag) {    // the texts of each <tag>
        List<String> l = new ArrayList<>();
        // The non-greedy group without DOTALL stops at the first closing tag on the same line, so
        // all("<a>1</a><a>2</a>", "a") gives [1, 2].
        for (Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml); m.find();)
            l.add(m.group(1));
        return l;
    }

    static String one(String xml, String tag) {
        List<String> l = all(xml, tag);
        // Returns null when the tag is absent, so "1".equals(one(...)) and List.contains(one(...))
        // are false rather than throwing.
        return l.isEmpty() ? null : l.get(0);
    }

    static String staticChannel(int i) {
        // The DOTALL regex keeps the inner text of the last wlan0 radio element in the store; if
        // the store has none, replaceAll leaves it whole and the first static-channel anywhere is
        // returned.
        return one(Cluster.store(i).replaceAll("(?s).*<radio name=\"wlan0\">(.*?)</radio>.*", "$1"), "static-channel");
    }

    static boolean stores(String s) {
        // True only when all three nodes hold the text; used with await to wait until a change has
        // spread.
        return Cluster.store(1).contains(s) && Cluster.store(2).contains(s) && Cluster.store(3).contains(s);
    }

    @Test
    public void a_nodeStatus() throws Exception {
        for (int i = 1; i <= 3; i++) {
            String r = call(i, "NodeStatusMonitor", "getStatus");
            // Every node sees three members; node 3 reports server mode and nodes 1 and 2 client
            // mode.
            assertTrue(r, r.contains("<cluster_status>connected to cluster") && r.contains("<member_count>3</member_count><coordination_mode>"
                    + (i == 3 ? "server" : "client") + "</coordination_mode><threads>"));
        }
    }

    @Test
    public void b_health() throws Exception {
        String r = call(2, "SystemHealthMonitor", "getHealthRecord");
        assertTrue(r, r.startsWith("<InvocationResult><HealthRecord>") && r.contains("<free_memory>"));
        r = call(2, "SystemHealthMonitor", "generateException");
        // The deliberate exception comes back as an error reply naming its class and message
        // rather than as a thrown failure.
        assertTrue(r, r.contains("<class>com.selrario.cldc.Activation.IllegalStateException</class><message>exception deliberately"));
    }

    @Test
    public void c_sessions() throws Exception {
        // The path ends in an incomplete MAC, completed by "2" or "1" below, and v fills
        // inactive_msec, tx_packets and tx_retry_failed.
        String sta = "/root/proc/net/ieee80211/wlan0/sta/02:00:00:00:aa:0", v = "inactive_msec=%d\ntx_packets=%d\ntx_retry_failed=%d\n";
        // Node 1 gets station aa:02 with 900 ms inactivity and no traffic; node 2 gets station
        // aa:01 with 300 ms, 10 packets and 1 failed retry.
        Files.writeString(Cluster.RUN.resolve("n1" + sta + "2"), String.format(v, 900, 0, 0));
        Files.writeString(Cluster.RUN.resolve("n2" + sta + "1"), String.format(v, 300, 10, 1));
        String r = call(1, "LocalSessionMonitor", "get_current_records");
        // Node 1's local monitor is expected to list both stations written above, no more.
        assertEquals(r, 2, all(r, "SessionStatusRecord").size());
        assertTrue(r, r.contains("<sta_mac>02:00:00:00:aa:01</sta_mac>") && r.contains("<error_rate>7</error_rate>")
                && r.contains("<sta_mac>02:00:00:00:aa:02</sta_mac>") && r.contains("<error_rate>0</error_rate>"));
        for (int i : new int[] {3, 1}) {    // every member's stations, each once, the most recent kept
            r = call(i, "GlobalSessionMonitor", "getSessionStatusTable");
            assertEquals(r, 2, all(r, "SessionStatusRecord").size());
            // The aa:01 record must carry 300 ms inactivity, the value written into node 2's file.
            assertTrue(r, r.contains("<inactive_msec>300</inactive_msec><sta_mac>02:00:00:00:aa:01</sta_mac>")
                    && r.contains("<error_rate>10</error_rate>") && r.contains("<sta_mac>02:00:00:00:aa:02</sta_mac>"));
        }
    }

    @Test
    public void d_neighbourhood() throws Exception {
        String r = call(1, LWNM, "get_current_records");
        // Compared as a list, so both the count and the order of the MACs matter.
        assertEquals(r, List.of("02:00:00:00:01:02", "02:00:00:00:01:03", "02:00:00:00:ff:01"), all(r, "mac_address"));
        // Every neighbour record is reported as seen from node 1.
        assertTrue(r, all(r, "host_ip").equals(List.of(IP1, IP1, IP1)) && r.contains("<host_mac>02:00:00:00:01:01</host_mac><host_band>b/g<"));
        // Before any change node 1 reports channel 1 on wlan0.
        assertEquals("<InvocationResult><ChannelRecord><channel_number>1</channel_number></ChannelRecord></InvocationResult>",
                call(1, LWNM, "getWANChannel", "wlan_name=wlan0"));
        // The set goes through node 2 and is checked below in every node's store.
        assertEquals(NONE, call(2, LWNM, "setWANChannel", "wlan_name=wlan0", "channel_number=3"));
        // planner mode none: static-channel is a shared field, so the change reaches every node
        assertTrue(Cluster.await(20, () -> stores("<radio name=\"wlan0\"><static-channel>3</static-channel>")));
        for (int i : new int[] {3, 2}) {    // the master answers, a member forwards
            r = call(i, LWNM, "get_clustered_wireless_neighborhood");
            // Clustered results key MACs and IPs as element names with separators turned into
            // underscores and a leading underscore, so 02:00:00:00:ff:01 appears as
            // _02_00_00_00_ff_01.
            assertTrue(r, r.contains("<macs><") && r.contains("_02_00_00_00_ff_01") && r.contains("<ips><_10_10_100_13>"));
            r = call(i, LWNM, "get_clustered_wireless_neighborhood_by_ap", "ap=10.10.100.13");
            // Exactly three records must be listed for the AP 10.10.100.13.
            assertEquals(r, 3, all(r, "NDR").size());
            assertTrue(r, r.contains("<NDR><ip>10.10.100.13</ip><mac>02:00:00:00:ff:01</mac><ssid>6775657374</ssid><sig>30</sig>"));
        }
    }

    @Test
    public void e_users() throws Exception {
        String r = call(1, "WirelessUserManager", "get_current_records");
        // Each user database comes back as an XML document escaped inside usersrecord.
        assertTrue(r, r.contains("<EmbeddedUserRecord><usersrecord>&lt;?xml") && r.contains("&lt;username&gt;alice&lt;/username&gt;"));
        String bob = "<?xml version=\"1.0\" ?><WirelessUserDatabase><radius-user name=\"bob\"><username>bob</username><realname>Bob"
                + "</realname><nt_password_hash>EELOKLNIDFCBILGNBBHEEEBBFPJGJIOK</nt_password_hash></radius-user></WirelessUserDatabase>";
        assertEquals(NONE, call(1, "WirelessUserManager", "set_current_records", "usersrecord=" + bob));
        // The stored record gains a disabled element of 0, and alice must vanish from node 3: the
        // set replaces the whole user database rather than merging into it.
        assertTrue(Cluster.await(20, () -> stores("<radius-user name=\"bob\"><username>bob</username><realname>Bob</realname>"
                + "<disabled>0</disabled><nt_password_hash>EELOKLNIDFCBILGNBBHEEEBBFPJGJIOK<") && !Cluster.store(3).contains("alice")));
        assertTrue(call(3, "WirelessUserManager", "get_current_records").contains("&lt;username&gt;bob&lt;"));
    }

    @Test
    public void f_synchronize() throws Exception {
        // a change the node does not act on (origin orchestrator), then spread by synchronizeCluster
        Cluster.lsql(2, "<lsql><update origin=\"orchestrator\"><radius-user name=\"bob\"><realname>Rob</realname></radius-user></update></lsql>");
        // The one-second pause lets node 2 apply the update before the check that node 3 has not
        // received it.
        Thread.sleep(1000);
        // Node 2 alone holds Rob, proving the update did not spread by itself before
        // synchronizeCluster.
        assertTrue(Cluster.store(2).contains("<realname>Rob</realname>") && !Cluster.store(3).contains("Rob<"));
        assertEquals(NONE, call(2, "SynchronizationService", "synchronizeCluster"));
        assertTrue(Cluster.await(20, () -> stores("<realname>Rob</realname>")));
    }

    @Test
    public void g_plannerMethods() throws Exception {
        assertTrue(call(1, CP, "current_plan").contains("<ChannelPlanRecord><mode>none</mode>"));
        // The record carries only the energy threshold, which is expected to end up stored beside
        // the other planner settings.
        String u = "channel_plan_record=<ChannelPlanRecord><energy_threshold>60</energy_threshold></ChannelPlanRecord>";
        assertEquals(NONE, call(1, CP, "update", u));
        assertTrue(Cluster.await(20, () -> stores("<energy_threshold>60</energy_threshold>")));
        // Started through member node 2, yet the master, node 3, must report execute mode below.
        assertEquals(NONE, call(2, CP, "start"));
        String r = call(3, CP, "current_plan");
        // state 0 (started), or 1 if the planner's minute came first and it planned the master's radio
        assertTrue(r, r.contains("<mode>execute</mode><energy_threshold>60</energy_threshold>") && List.of("0", "1").contains(one(r, "msg")));
        assertTrue(Cluster.await(20, () -> stores("<mode>execute</mode>")));
        // Stopped through node 1, another member.
        assertEquals(NONE, call(1, CP, "stop"));
        r = call(1, CP, "current_plan");
        // state -1 (stopped), or 1 if a plan the planner's minute began before the stop ended after it
        assertTrue(r, r.contains("<mode>none</mode>") && List.of("-1", "1").contains(one(r, "msg")));
        // execute runs the last plan (here the master's default plan, made each minute)
        assertTrue(Cluster.await(70, () -> call(3, CP, "current_plan").contains("<APChannelPlanRecord><ip>10.10.100.13<")));
        assertEquals(NONE, call(1, CP, "execute"));
        // An unknown method gives an error reply whose message names both the service and the
        // method.
        assertEquals("service channel-planner has no method neighborhood", one(call(3, CP, "neighborhood"), "message"));
    }

    /** Runs in a node's namespace: ARGS = ip service method [name=value...] [+ ip ...]; prints a line per call. */
    public static void main(String[] args) {
        for (String c : String.join(" ", args).split(" \\+ ")) {
            String[] a = c.split(" ");
            Hashtable<String, String> params = new Hashtable<>();
            for (int i = 3; i < a.length; i++)
                params.put(a[i].split("=")[0], a[i].split("=")[1]);
            try {
                StringBuffer b = new StringBuffer();
                new ManualClusterMember(a[0]).InvokeMethod(a[1], a[2], params).appendAsXML(b);
                System.out.println(b);
            } catch (Exception e) {
                // A failure prints one FAILED line, so the later calls still run and the test can
                // match lines by prefix and position.
                System.out.println("FAILED " + e.getMessage());
            }
        }
    }

    @Test
    public void h_invokeMethod() throws Exception {
        String[][] calls = { // from node 1 to the master (13) and to a member (12), which forwards the last two
                {"13 NodeStatusMonitor getStatus", "<coordination_mode>server<"},
                {"13 SystemHealthMonitor generateException", "FAILED com.selrario.cldc.Activation.IllegalStateException: exception deliberately"},
                {"12 LocalSessionMonitor get_current_records", "<inactive_msec>300</inactive_msec><sta_mac>02:00:00:00:aa:01<"},
                {"12 GlobalSessionMonitor getSessionStatusTable", "<sta_mac>02:00:00:00:aa:02<"},
                {"12 " + LWNM + " getWANChannel wlan_name=wlan0", "<ChannelRecord><channel_number>1<"},
                {"12 " + LWNM + " get_current_records", "<mac_address>02:00:00:00:ff:01<"},
                {"12 WirelessUserManager get_current_records", "&lt;username&gt;bob&lt;"},
                {"12 " + LWNM + " get_clustered_wireless_neighborhood_by_ap ap=10.10.100.13", "<NDR><ip>10.10.100.13<"},
                {"12 " + CP + " current_plan", "<ChannelPlanRecord><mode>none<"}};
        // Classpath of the compiled main and test classes plus the location holding KXmlParser,
        // found from its code source.
        String cp = new File("target/classes").getAbsolutePath() + ":" + new File("target/test-classes").getAbsolutePath() + ":"
                + org.kxml2.io.KXmlParser.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // cluster.sh exec 1 runs this class's main in node 1's namespace, with native libraries
        // loaded from target.
        String cmd = "exec 1 java -Djava.library.path=" + new File("target").getAbsolutePath() + " -cp " + cp + " " + getClass().getName();
        for (String[] c : calls)
            cmd += (c == calls[0] ? " " : " + ") + "10.10.100." + c[0];
        String out = sh(cmd.split(" "));
        // Other output, such as logging, is dropped; only result and FAILED lines are kept, in
        // call order.
        String[] r = out.lines().filter(l -> l.startsWith("<InvocationResult>") || l.startsWith("FAILED ")).toArray(String[]::new);
        // One line per call is required before results are matched to expectations by index.
        assertEquals(out, calls.length, r.length);
        for (int i = 0; i < r.length; i++)
            assertTrue(calls[i][0] + ": " + r[i], r[i].contains(calls[i][1]));
    }

    /** Node 2's executed plan, once it holds both clustered radios, node 1 locked on 1 or not locked. */
    static String plan(boolean locked) {
        String r = call(2, CP, "current_plan");
        // Returns the reply only once state is 1, exactly two AP records are planned, the locked
        // flag matches and, when locked, node 1 stays on channel 1; otherwise null, which makes
        // await keep polling.
        return "1".equals(one(r, "msg")) && all(r, "APChannelPlanRecord").size() == 2 && r.contains("<locked>" + locked + "</locked>")
                && (!locked || r.contains("<ip>" + IP1 + "</ip><band>b/g</band><prev_channel>1</prev_channel><plan_channel>1<")) ? r : null;
    }

    static String planned(String r, String ip) {
        // The DOTALL regex keeps the text between that ip's element and the end of its record,
        // then takes its plan_channel.
        return one(r.replaceAll("(?s).*<ip>" + ip + "</ip>(.*?)</APChannelPlanRecord>.*", "$1"), "plan_channel");
    }

    @Test
    public void i_channelPlan() throws Exception {
        // the removed master goes standalone; node 2 wins, gathers nodes 1 and 2 at once and plans them
        Cluster.lsql(3, "<lsql><update origin=\"web\"><cluster-member name=\"02:00:00:00:00:03\"><removed>1</removed></cluster-member></update></lsql>");
        assertTrue("node 2 not master", Cluster.await(90, () -> "server".equals(one(call(2, "NodeStatusMonitor", "getStatus"), "coordination_mode"))));
        String r = call(2, CP, "current_plan");    // node 2 kept the settings the old master distributed
        // Node 2 was never sent these settings directly; it holds them from the old master's
        // distribution.
        assertTrue(r, r.contains("<mode>none</mode><energy_threshold>60</energy_threshold>"));
        assertEquals(NONE, call(2, CP, "start"));
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand out the plan it found.
        String[] p = new String[1];
        assertTrue("no plan", Cluster.await(100, () -> (p[0] = plan(false)) != null));
        // links of 1 and 2: to each other 50, to node 3's radio 50, to the foreign AP 30; all on channel 1
        String c1 = planned(p[0], IP1), c2 = planned(p[0], IP2);
        assertTrue(p[0], List.of("6", "11").contains(c1) && List.of("6", "11").contains(c2));
        // Nodes 1 and 2 must be on different channels, which with zero interference keeps their
        // mutual link apart.
        assertNotEquals(p[0], c1, c2);
        assertEquals(p[0], "0", one(p[0], "interference_ratio"));
        // The planned channels must reach each node's stored static-channel within 30 s.
        assertTrue(Cluster.await(30, () -> c1.equals(staticChannel(1)) && c2.equals(staticChannel(2))));

        // Locks node 1 to its current channel; the reply is not checked, and plan(true) waits for
        // the effect.
        call(2, CP, "update", "channel_plan_record=<ChannelPlanRecord><locked_aps>" + IP1 + "</locked_aps></ChannelPlanRecord>");
        assertTrue("no plan with node 1 locked", Cluster.await(130, () -> (p[0] = plan(true)) != null));
        String t = "<time>\\d+</time>";    // a member forwards current_plan to the master
        // Node 1 forwards to master node 2, so both replies must match once the time elements are
        // removed.
        assertEquals(p[0].replaceAll(t, ""), call(1, CP, "current_plan").replaceAll(t, ""));
        String c = planned(p[0], IP2);
        assertTrue(p[0], List.of("6", "11").contains(c));
        // node 1 keeps channel 1: its links to node 3's radio and the foreign AP stay, 80 of 260
        assertEquals(p[0], "" + 100 * 80 / 260, one(p[0], "interference_ratio"));
        assertTrue(Cluster.await(30, () -> "1".equals(staticChannel(1)) && c.equals(staticChannel(2))));
    }
}
