/*
 * Tests HostAPD.requestResponse over abstract unix datagram names. One test binds a python3
 * responder to a fresh abstract name, waits for it to print "ready", and checks that the reply
 * text equals the decoded bytes the responder sent back. The other test sends requests to a name
 * nobody has bound, and counts entries in /proc/self/fd to check that repeated failures don't pile
 * up open descriptors.
 */
package com.selrario.cldc.hostapd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrario.cldc.net.SocketException;

import java.io.File;

import org.junit.Test;

/** abstract unix names of this namespace only */
public class HostAPDTest {
    /**
     * The call must throw SocketException because nothing is bound to the name; returning normally
     * fails the test.
     */
    private static void askNobody(String name) {
        try { HostAPD.getHostAPD().requestResponse(name, "PING"); fail(); } catch (SocketException e) { } // no daemon there
    }

    @Test(timeout = 10000)
    public void replyIsTheTextOfTheBytesReceived() throws Exception {
        // The nanoTime suffix makes the abstract name unique, so repeated or parallel runs don't
        // share a socket.
        String name = "cldctest-" + System.nanoTime();
        Process p = new ProcessBuilder("python3", "-c", "import socket\n"
                + "s = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)\n"
                + "s.bind('\\0" + name + "')\n"
                + "print('ready', flush=True)\n"
                + "d, a = s.recvfrom(1024)\n"
                + "s.sendto('02:00:00:00:ff:02\\t100\\t0x0001\\tCaf\\u00e9'.encode('utf-8'), a)\n").start();
        // Reading the 'r' of "ready" blocks until the responder has bound its name, so the request
        // is never sent before anyone is listening.
        assertEquals('r', p.getInputStream().read());
        // The expected text decodes these same UTF-8 bytes with the platform default charset, so
        // the reply must match that decoding of the é as well.
        byte[] sent = "02:00:00:00:ff:02\t100\t0x0001\tCaf\u00e9".getBytes("UTF-8"); // a UTF-8 SSID
        assertEquals(new String(sent), HostAPD.getHostAPD().requestResponse(name, "AP-FIRST"));
        p.waitFor();
    }

    @Test
    public void failedRequestsCloseTheirSockets() {
        String nobody = "cldctest-" + System.nanoTime();
        // This first failing call comes before the baseline count, so descriptors that stay open
        // after first use are not counted against the loop.
        askNobody(nobody);
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) askNobody(nobody);
        // If each failed request kept its socket open, ten failures would raise the count to at
        // least before + 10.
        assertTrue(new File("/proc/self/fd").list().length < before + 10);
    }
}
