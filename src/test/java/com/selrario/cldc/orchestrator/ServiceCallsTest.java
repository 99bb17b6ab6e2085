package com.selrario.cldc.orchestrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Services on TCP 39852 (jobs.md table) on one cluster of three nodes, called through the management
 * client (members forward to the master, GlobalSessionMonitor asks every member), then job 14: after
 * the master is removed, node 2 takes over, gathers nodes 1 and 2 and plans their channels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceCallsTest {
    static final String IP1 = "10.10.100.11", IP2 = "10.10.100.12";

    @BeforeClass
    public static void up() throws InterruptedException {
        assumeTrue("needs root and ip netns", Cluster.usable());
        Cluster.start(3);
        assertTrue("no cluster within 150 s, see " + Cluster.RUN, Cluster.await(150, () -> ClusterStartTest.synced(1)
                && ClusterStartTest.synced(2) && ClusterStartTest.member(1) && ClusterStartTest.member(2)));
    }

    @AfterClass
    public static void down() {
        if (Cluster.usable())
            Cluster.stop();
    }

    /** The InvocationResult of a call on node i, whatever mgmt.py's exit status; "" if it failed. */
    static String call(int i, String... serviceMethodParams) {
        List<String> cmd = new ArrayList<>(Arrays.asList("bash", new File("stubs/cluster.sh").getAbsolutePath(), "call", "" + i));
        cmd.addAll(Arrays.asList(serviceMethodParams));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            return p.waitFor(40, TimeUnit.SECONDS) ? new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    static List<String> all(String xml, String tag) {
        List<String> l = new ArrayList<>();
        for (Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml); m.find();)
            l.add(m.group(1));
        return l;
    }

    static String one(String xml, String tag) {
        List<String> l = all(xml, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    static String staticChannel(int i) {
        return one(Cluster.store(i).replaceAll("(?s).*<radio name=\"wlan0\">(.*?)</radio>.*", "$1"), "static-channel");
    }

    static void sta(int i, String mac, int inactive, int packets, int failed) throws Exception {
        Path d = Cluster.RUN.resolve("n" + i + "/root/proc/net/ieee80211/wlan0/sta/" + mac);
        Files.write(d, String.format("inactive_msec=%d\ntx_packets=%d\ntx_retry_failed=%d\ntx_bytes=5000\nrx_bytes=7000\n",
                inactive, packets, failed).getBytes());
    }

    @Test
    public void a_nodeStatus() throws Exception {
        for (int i = 1; i <= 3; i++) {
            String r = call(i, "NodeStatusMonitor", "getStatus");
            assertEquals(r, i == 3 ? "server" : "client", one(r, "coordination_mode"));
            assertEquals(r, "3", one(r, "member_count"));
            assertTrue(r, one(r, "cluster_status").startsWith("connected to cluster") && one(r, "threads") != null);
        }
    }

    @Test
    public void b_health() throws Exception {
        String r = call(2, "SystemHealthMonitor", "getHealthRecord");
        assertTrue(r, r.startsWith("<InvocationResult><HealthRecord>") && one(r, "free_memory") != null);
        r = call(2, "SystemHealthMonitor", "generateException");
        assertEquals(r, "com.selrario.cldc.Activation.IllegalStateException", one(r, "class"));
        assertTrue(r, one(r, "message").startsWith("exception deliberately generated"));
    }

    @Test
    public void c_sessions() throws Exception {
        sta(1, "02:00:00:00:aa:02", 900, 0, 0);
        sta(2, "02:00:00:00:aa:01", 300, 10, 1);
        String r = call(1, "LocalSessionMonitor", "get_current_records");
        assertEquals(r, Arrays.asList("02:00:00:00:aa:01", "02:00:00:00:aa:02"), all(r, "sta_mac").stream().sorted().toList());
        assertTrue(r, r.contains("<sta_mac>02:00:00:00:aa:01</sta_mac>") && r.contains("<error_rate>7</error_rate>")
                && r.contains("<error_rate>0</error_rate>") && r.contains("<location>lab</location>"));
        for (int i : new int[] {3, 1}) {    // master and member: every member's stations, each once, the most recent kept
            r = call(i, "GlobalSessionMonitor", "getSessionStatusTable");
            assertEquals(r, 2, all(r, "SessionStatusRecord").size());
            assertTrue(r, r.contains("<inactive_msec>300</inactive_msec><sta_mac>02:00:00:00:aa:01</sta_mac>")
                    && r.contains("<error_rate>10</error_rate>") && r.contains("<sta_mac>02:00:00:00:aa:02</sta_mac>"));
        }
    }

    @Test
    public void d_neighbourhood() throws Exception {
        String r = call(1, "LocalWirelessNeighborhoodMonitor", "get_current_records");
        assertEquals(r, Arrays.asList("02:00:00:00:01:02", "02:00:00:00:01:03", "02:00:00:00:ff:01"), all(r, "mac_address"));
        assertTrue(r, all(r, "host_ip").stream().allMatch(IP1::equals) && r.contains("<host_mac>02:00:00:00:01:01</host_mac>"));
        r = call(1, "LocalWirelessNeighborhoodMonitor", "getWANChannel", "wlan_name=wlan0");
        assertEquals(r, "<InvocationResult><ChannelRecord><channel_number>1</channel_number></ChannelRecord></InvocationResult>", r);
        r = call(2, "LocalWirelessNeighborhoodMonitor", "setWANChannel", "wlan_name=wlan0", "channel_number=3");
        assertEquals("<InvocationResult></InvocationResult>", r);
        // planner mode none: static-channel is a shared field, so the change reaches every node
        assertTrue(Cluster.await(20, () -> "3".equals(staticChannel(2)) && "3".equals(staticChannel(1)) && "3".equals(staticChannel(3))));
        for (int i : new int[] {3, 2}) {    // the master answers, a member forwards
            r = call(i, "LocalWirelessNeighborhoodMonitor", "get_clustered_wireless_neighborhood");
            assertTrue(r, r.contains("<macs><") && r.contains("_02_00_00_00_ff_01") && r.contains("<ips><_10_10_100_13>"));
            r = call(i, "LocalWirelessNeighborhoodMonitor", "get_clustered_wireless_neighborhood_by_ap", "ap=10.10.100.13");
            assertEquals(r, Arrays.asList("10.10.100.13", "10.10.100.13", "10.10.100.13"), all(r, "ip"));
            assertTrue(r, r.contains("<NDR>") && r.contains("<mac>02:00:00:00:ff:01</mac><ssid>6775657374</ssid><sig>30</sig><chan>1</chan>"));
        }
    }

    @Test
    public void e_users() throws Exception {
        String r = call(1, "WirelessUserManager", "get_current_records");
        assertTrue(r, r.contains("<EmbeddedUserRecord><usersrecord>&lt;?xml") && r.contains("&lt;username&gt;alice&lt;/username&gt;"));
        String bob = "<?xml version=\"1.0\" ?><WirelessUserDatabase><radius-user name=\"bob\"><username>bob</username>"
                + "<realname>Bob</realname><nt_password_hash>EELOKLNIDFCBILGNBBHEEEBBFPJGJIOK</nt_password_hash>"
                + "<disabled>0</disabled></radius-user></WirelessUserDatabase>";
        assertEquals("<InvocationResult></InvocationResult>", call(1, "WirelessUserManager", "set_current_records", "usersrecord=" + bob));
        for (int i = 1; i <= 3; i++) {
            int n = i;
            assertTrue("node " + n, Cluster.await(20, () -> Cluster.store(n).contains("<radius-user name=\"bob\"><username>bob</username>")
                    && !Cluster.store(n).contains("alice")));
        }
        assertTrue(call(3, "WirelessUserManager", "get_current_records").contains("&lt;username&gt;bob&lt;"));
    }

    @Test
    public void f_synchronize() throws Exception {
        // a change the node does not see (origin orchestrator), then spread by synchronizeCluster
        Cluster.lsql(2, "<lsql><update origin=\"orchestrator\"><radius-user name=\"bob\"><realname>Robert</realname></radius-user></update></lsql>");
        Thread.sleep(1000);
        assertTrue(Cluster.store(2).contains("<realname>Robert</realname>") && !Cluster.store(3).contains("Robert"));
        assertEquals("<InvocationResult></InvocationResult>", call(2, "SynchronizationService", "synchronizeCluster"));
        assertTrue(Cluster.await(20, () -> Cluster.store(3).contains("<realname>Robert</realname>")
                && Cluster.store(1).contains("<realname>Robert</realname>")));
    }

    @Test
    public void g_plannerMethods() throws Exception {
        String r = call(1, "channel-planner", "current_plan");
        assertTrue(r, r.contains("<ChannelPlanRecord><mode>none</mode>"));
        r = call(1, "channel-planner", "update", "channel_plan_record=<ChannelPlanRecord><energy_threshold>60</energy_threshold></ChannelPlanRecord>");
        assertEquals("<InvocationResult></InvocationResult>", r);
        assertTrue(Cluster.await(20, () -> Cluster.store(3).contains("<energy_threshold>60</energy_threshold>")
                && Cluster.store(1).contains("<energy_threshold>60</energy_threshold>")));
        assertEquals("<InvocationResult></InvocationResult>", call(2, "channel-planner", "start"));
        r = call(3, "channel-planner", "current_plan");
        assertTrue(r, r.contains("<mode>execute</mode><energy_threshold>60</energy_threshold>") && "0".equals(one(r, "msg")));
        assertTrue(Cluster.await(20, () -> Cluster.store(3).contains("<mode>execute</mode>")));
        assertEquals("<InvocationResult></InvocationResult>", call(1, "channel-planner", "stop"));
        r = call(1, "channel-planner", "current_plan");
        assertTrue(r, r.contains("<mode>none</mode>") && "-1".equals(one(r, "msg")));
        assertEquals("<InvocationResult></InvocationResult>", call(1, "channel-planner", "execute"));
        r = call(3, "channel-planner", "neighborhood");
        assertEquals(r, "service channel-planner has no method neighborhood", one(r, "message"));
    }

    /** Node 2's executed plan, once it holds both clustered radios, node 1 locked on 1 or not locked. */
    static String plan(boolean locked) {
        String r = call(2, "channel-planner", "current_plan");
        return "1".equals(one(r, "msg")) && all(r, "APChannelPlanRecord").size() == 2 && r.contains("<locked>" + locked + "</locked>")
                && (!locked || r.contains("<ip>" + IP1 + "</ip><band>b/g</band><prev_channel>1</prev_channel><plan_channel>1<")) ? r : null;
    }

    static String planned(String r, String ip) {
        return one(r.replaceAll("(?s).*<ip>" + ip + "</ip>(.*?)</APChannelPlanRecord>.*", "$1"), "plan_channel");
    }

    @Test
    public void h_channelPlan() throws Exception {
        // the removed master goes standalone; node 2 wins, gathers nodes 1 and 2 at once and plans them
        Cluster.lsql(3, "<lsql><update origin=\"web\"><cluster-member name=\"02:00:00:00:00:03\"><removed>1</removed></cluster-member></update></lsql>");
        assertTrue("node 2 not master", Cluster.await(90, () -> "server".equals(one(call(2, "NodeStatusMonitor", "getStatus"), "coordination_mode"))));
        // the members kept the planner settings the old master distributed (g_plannerMethods)
        String p = call(2, "channel-planner", "current_plan");
        assertTrue(p, p.contains("<mode>none</mode><energy_threshold>60</energy_threshold>"));
        assertEquals("<InvocationResult></InvocationResult>", call(2, "channel-planner", "start"));
        String[] r = new String[1];
        assertTrue("no plan", Cluster.await(100, () -> (r[0] = plan(false)) != null));
        // links of 1 and 2: to each other 50, to node 3's radio 50, to the foreign AP 30; all on 1
        String c1 = planned(r[0], IP1), c2 = planned(r[0], IP2);
        assertTrue(r[0], Arrays.asList("6", "11").contains(c1) && Arrays.asList("6", "11").contains(c2));
        assertNotEquals(r[0], c1, c2);
        assertEquals(r[0], "0", one(r[0], "interference_ratio"));
        assertTrue(Cluster.await(30, () -> c1.equals(staticChannel(1)) && c2.equals(staticChannel(2))));

        call(2, "channel-planner", "update", "channel_plan_record=<ChannelPlanRecord><locked_aps>" + IP1 + "</locked_aps></ChannelPlanRecord>");
        assertTrue("no plan with node 1 locked", Cluster.await(130, () -> (r[0] = plan(true)) != null));
        // node 1 keeps channel 1 (its links to node 3's radio and the foreign AP stay: 80 of 260)
        String t = "<time>\\d+</time>";    // a member forwards current_plan to the master
        assertEquals(r[0].replaceAll(t, ""), call(1, "channel-planner", "current_plan").replaceAll(t, ""));
        String c = planned(r[0], IP2);
        assertTrue(r[0], Arrays.asList("6", "11").contains(c));
        assertEquals(r[0], "" + 100 * 80 / 260, one(r[0], "interference_ratio"));
        assertTrue(Cluster.await(30, () -> "1".equals(staticChannel(1)) && c.equals(staticChannel(2))));
    }
}
