/*
 * Starts one node, waits for "node started" in its log and runs eapol_test PEAP logins against it
 * from inside node 1's namespace. eapol writes a temporary config for each run, and login and
 * attempt differ only in how the command is wrapped and how the result comes back. Session
 * records, a hand-built request, a separately started proxy and web-origin user changes are then
 * checked against the same node.
 */
package com.selrario.cldc.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.selrario.cldc.orchestrator.Cluster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PEAP/MS-CHAPv2 logins with eapol_test against a started node. */
public class RadiusLoginTest {

    @BeforeClass
    public static void up() throws Exception {
        assumeTrue("needs root and ip netns", Cluster.usable());
        Cluster.start(1);
        assertTrue(Cluster.await(60, () -> Cluster.log(1).contains("node started")));
    }

    @AfterClass
    public static void down() {
        if (Cluster.usable())
            Cluster.stop();
    }

    /** eapol_test's output, or null when the login did not succeed */
    private static String login(String user, String password, String station) throws Exception {
        return eapol(user, password, "MSCHAPV2", "1812", "secret", station, "eapol_test");
    }

    /** eapol_test's output whatever the outcome, with the given inner method, server port and secret */
    private static String attempt(String user, String inner, String port, String secret) throws Exception {
        // The trailing true makes the command exit 0 whatever eapol_test does, and the final "sh"
        // becomes $0, so the arguments eapol appends land in "$@".
        return eapol(user, "pw", inner, port, secret, "02:00:00:00:00:04", "sh", "-c", "eapol_test \"$@\"; true", "sh");
    }

    /** runs eapol_test through the command run, in node 1's namespace */
    private static String eapol(String user, String password, String inner, String port, String secret, String station,
            String... run) throws Exception {
        Path conf = Files.createTempFile("peap", ".conf");
        // The config fixes PEAP version 0 and takes the inner method from the caller, such as
        // MSCHAPV2 or MD5.
        Files.write(conf, ("network={\nkey_mgmt=WPA-EAP\neap=PEAP\nidentity=\"" + user + "\"\npassword=\"" + password
                + "\"\nphase1=\"peapver=0\"\nphase2=\"auth=" + inner + "\"\n}\n").getBytes());
        List<String> args = new ArrayList<>(Arrays.asList("exec", "1"));
        args.addAll(Arrays.asList(run));
        // -a, -p and -s give the server address, port and shared secret, -M the station MAC the
        // request carries, and -t a timeout in seconds.
        args.addAll(Arrays.asList("-c", conf.toString(), "-a", "127.0.0.1", "-p", port, "-s", secret, "-M", station,
                "-r", "0", "-t", "10"));
        String out = Cluster.sh(40, args.toArray(new String[0]));
        Files.delete(conf);
        Thread.sleep(2000);
        return out;
    }

    @Test
    public void rightPasswordOnlyAndTheHistoryShowsIt() throws Exception {
        String out = login("alice", "alicepw", "02:00:00:00:00:01");
        // Success must include derived MPPE keys, not only the final SUCCESS line.
        assertTrue(out, out != null && out.contains("MPPE keys OK: 1") && out.contains("SUCCESS"));
        assertFalse(out, out.contains("EAP-MSCHAPV2: Invalid header"));
        assertFalse(out, out.contains("Workaround for unexpected identifier"));
        // Wrong password and unknown user both give null, each with a MAC other than the
        // successful login's.
        assertNull(login("alice", "wrong", "02:00:00:00:00:02"));
        assertNull(login("nobody", "alicepw", "02:00:00:00:00:02"));

        Path sta = Cluster.RUN.resolve("n1/root/proc/net/ieee80211/wlan0/sta");
        // The station file gives the successful login's MAC a live session for the local monitor
        // to report.
        Files.write(sta.resolve("02:00:00:00:00:01"), "inactive_msec=10\ntx_packets=4\ntx_retry_failed=0\ntx_bytes=5\nrx_bytes=7\n".getBytes());
        String records = Cluster.call(1, "LocalSessionMonitor", "get_current_records");
        assertNotNull(records);
        // The tempered group stops at the record's end, so the username and event must sit in the
        // same record as that MAC.
        assertTrue(records, records.matches("(?s).*<sta_mac>02:00:00:00:00:01</sta_mac>((?!</SessionStatusRecord>).)*"
                + "<auth_username>alice</auth_username><auth_event>Succesful authentication</auth_event>.*"));
    }

    /** the answer to the first sending, not to a resent request */
    @Test
    public void unknownUsersGetAnAccessRejectAtOnce() throws Exception {
        String out = attempt("nobody", "MSCHAPV2", "1812", "secret");
        // No resend line proves the reject answered the first request; the MD5 attempt below must
        // do the same.
        assertTrue(out, out != null && out.contains("(Access-Reject)") && !out.contains("Resending RADIUS message"));
        out = attempt("nobody", "MD5", "1812", "secret");
        assertTrue(out, out != null && out.contains("(Access-Reject)") && !out.contains("Resending RADIUS message"));
    }

    @Test
    public void eapWithoutMessageAuthenticatorGetsNoReply() throws Exception {
        // The script sends one hand-built request with a random 16-byte authenticator and waits up
        // to three seconds, printing "no reply" on timeout.
        String out = Cluster.sh(20, "exec", "1", "/usr/bin/python3", "-c", "import os, socket\n"
                + "eap = bytes([2, 1, 0, 10, 1]) + b'alice'\n"
                + "attrs = bytes([1, 7]) + b'alice' + bytes([31, 19]) + b'02-00-00-00-00-05' + bytes([79, 12]) + eap\n"
                + "s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)\ns.settimeout(3)\n"
                + "s.sendto(bytes([1, 42, 0, 20 + len(attrs)]) + os.urandom(16) + attrs, ('127.0.0.1', 1812))\n"
                + "try:\n    print('reply', s.recv(4096)[0])\nexcept socket.timeout:\n    print('no reply')\n");
        // Exact output, so any reply at all fails the test.
        assertEquals("no reply\n", out);
    }

    @Test
    public void standaloneServerTakesItsSecretFromTheSetting() throws Exception {
        // Starts radius.Proxy in node 1's namespace on port 1813, with all its output discarded.
        ProcessBuilder standalone = new ProcessBuilder("bash", new File("stubs/cluster.sh").getAbsolutePath(), "exec", "1",
                "radius.Proxy", "-p", "1813").redirectErrorStream(true).redirectOutput(new File("/dev/null"));
        // JAVA_TOOL_OPTIONS makes the JVM started by the script pick up the secret "other" as a
        // system property.
        standalone.environment().put("JAVA_TOOL_OPTIONS", "-Dcldc.radius.secret=other");
        Process proxy = standalone.start();
        try {
            // Five seconds for the standalone server to start before it is asked.
            Thread.sleep(5000);
            String out = attempt("alice", "MSCHAPV2", "1813", "other");
            // An answer carrying method=25 shows the server handled a request signed with the
            // secret "other" on port 1813.
            assertTrue(out, out != null && out.contains("method=25"));
        } finally {
            proxy.destroy();
            // waitFor makes sure the proxy has ended before the next test runs.
            proxy.waitFor();
        }
    }

    @Test
    public void userChangesFromTheWebTakeEffectAtOnce() throws Exception {
        assertNotNull(Cluster.lsql(1, "<lsql><insert origin=\"web\"><radius-user name=\"bob\"><username>bob</username>"
                + "<realname>Bob</realname><nt_password_hash>EELOKLNIDFCBILGNBBHEEEBBFPJGJIOK</nt_password_hash>"
                + "<disabled>0</disabled></radius-user></insert></lsql>"));
        Thread.sleep(2000);
        // The test expects the password clientPass to match bob's stored hash once the insert has
        // taken effect.
        assertNotNull(login("bob", "clientPass", "02:00:00:00:00:03"));
        assertNotNull(Cluster.lsql(1, "<lsql><update origin=\"web\"><radius-user name=\"bob\"><disabled>1</disabled>"
                + "</radius-user></update></lsql>"));
        Thread.sleep(2000);
        // After disabled is set to 1, the same login must fail.
        assertNull(login("bob", "clientPass", "02:00:00:00:00:03"));
    }
}
