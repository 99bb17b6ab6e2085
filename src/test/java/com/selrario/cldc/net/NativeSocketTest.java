/*
 * Exercises the native socket wrappers on loopback and abstract unix names. The tests cover TCP
 * accept and read timeouts and peer close, the UDP sender's address and port, binding to an absent
 * device, and unix datagrams. They also cover an HTTP/1.1 exchange with a server that holds the
 * connection open, closing an SSL handle while a read holds it, and TLS over sockets and over
 * memory BIOs with matching keys on both ends. freePort gets an ephemeral port from a JDK
 * ServerSocket and closes it before the native socket binds the same number.
 */
package com.selrario.cldc.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrario.cldc.linux.NetInterface;
import com.selrario.cldc.ssl.SSL;
import com.selrario.cldc.ssl.SSLMem;
import com.selrario.cldc.ssl.SSLSessionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** loopback and abstract unix names only */
public class NativeSocketTest {
    private static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test(timeout = 10000)
    public void tcp() throws Exception {
        int port = freePort();
        ServerSocket ss = new ServerSocket();
        ss.listen(port);
        // With a 200 ms timeout and no client yet, the first accept throws SocketTimeoutException
        // instead of blocking.
        ss.setTimeout(200);
        try { ss.accept(); fail(); } catch (SocketTimeoutException e) { }
        Socket c = new Socket();
        c.connect("127.0.0.1", port);
        Socket a = ss.accept();
        // write takes a buffer and a byte count and returns the number of bytes written, here all
        // 5.
        assertEquals(5, c.write("hello".getBytes(), 5));
        byte[] buf = new byte[16];
        assertEquals(5, a.read(buf, 16));
        assertEquals("hello", new String(buf, 0, 5));
        a.setTimeout(100);
        // Nothing more has been sent, so this read ends with a timeout after 100 ms.
        try { a.read(buf, 16); fail(); } catch (SocketTimeoutException e) { }
        // The framer reads NUL-terminated records from a, so "rec\0" comes back as "rec".
        TrivialRecordFramer f = new TrivialRecordFramer(a);
        c.write("rec\0".getBytes(), 4);
        assertEquals("rec", new String(f.receiveRecord()));
        c.close();
        try { f.receiveRecord(); fail(); } catch (SocketException e) { // the peer closed: no spin, no timeout
            assertFalse(e instanceof SocketTimeoutException);
        }
        ss.close();
        // ss is closed, so nothing listens on the port and connect fails with a refusal rather
        // than a timeout.
        Socket r = new Socket();
        try { r.connect("127.0.0.1", port); fail(); } catch (SocketException e) {
            assertFalse(e instanceof SocketTimeoutException);
        }
        r.close();
    }

    @Test
    public void udpWithSenderAddressAndPort() throws Exception {
        int rp, sp;
        // Opening both JDK sockets at once gives two distinct free ports, which are released
        // before the native sockets bind them.
        try (java.net.DatagramSocket x = new java.net.DatagramSocket(0); java.net.DatagramSocket y = new java.net.DatagramSocket(0)) {
            rp = x.getLocalPort();
            sp = y.getLocalPort();
        }
        UDPDatagramSocket r = new UDPDatagramSocket(rp), s = new UDPDatagramSocket(sp);
        assertEquals(4, s.sendTo("ping".getBytes(), "127.0.0.1", rp));
        Datagram d = r.receive(new byte[64]);
        assertEquals("ping", new String(d.getData()));
        assertEquals("127.0.0.1", d.getAddress());
        // The datagram reports its sender's port, which must be the port s was bound to.
        assertEquals(sp, d.getPort());
        // Binding rp again while r still holds it must fail.
        try { new UDPDatagramSocket(rp); fail(); } catch (SocketException e) { } // port busy
        r.close();
        s.close();
    }

    @Test
    public void bindToAnAbsentInterfaceFails() throws Exception {
        UDPDatagramSocket u = new UDPDatagramSocket();
        try {
            // No device has this name, and any exception other than SocketException fails the
            // assertion.
            u.bindToInterface(new NetInterface() { public String getDeviceName() { return "cldcnodev0"; } });
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof SocketException);
        }
        u.close();
    }

    @Test
    public void unixAbstractDatagram() throws Exception {
        String n = "cldctest-" + System.nanoTime();
        UnixDatagramSocket b = new UnixDatagramSocket(n + "-b");
        // The two-name constructor binds the first name and targets the second, so send needs no
        // address.
        UnixDatagramSocket a = new UnixDatagramSocket(n + "-a", n + "-b");
        a.send(new Datagram("PING".getBytes()));
        byte[] buf = new byte[1024];
        assertEquals(4L, b.receiveFrom(buf)); // plain length
        assertEquals("PING", new String(buf, 0, 4));
        // Binding a name that b already holds fails, and so does sending to a name nobody has
        // bound.
        try { new UnixDatagramSocket(n + "-b"); fail(); } catch (SocketException e) { }
        try { a.sendTo("x".getBytes(), n + "-nobody"); fail(); } catch (SocketException e) { }
        a.close();
        b.close();
    }

    @Test(timeout = 10000)
    public void httpOneOneServerKeepingConnectionsOpen() throws Exception {
        java.net.ServerSocket js = new java.net.ServerSocket(0);
        // The server reads the request byte by byte up to the blank line and replies with
        // Content-Length 2. Unless the request asked for Connection: close, it then blocks on one
        // more read, so the client must end the body by its length, not by end of stream.
        Thread t = new Thread(() -> { // closes after the response only when asked to
            try (java.net.Socket p = js.accept()) {
                String req = "";
                while (!req.endsWith("\r\n\r\n")) req += (char) p.getInputStream().read();
                p.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                if (!req.contains("\r\nConnection: close\r\n")) p.getInputStream().read();
            } catch (Exception e) { }
        });
        // As a daemon, the server thread blocked in read cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        HTTPRequest r = new HTTPRequest("/q") {
            // Overriding getPort points the request at the ephemeral port of the JDK server.
            public String getPort() { return "" + js.getLocalPort(); }
        };
        r.setHost("127.0.0.1");
        HTTPResponse resp = new HTTPClient().doRequest(r);
        assertEquals(200, resp.getStatusCode());
        assertEquals("ok", new String(resp.getBody()));
        js.close();
    }

    @Test(timeout = 10000)
    public void sslCloseWaitsForTheOperationHoldingIt() throws Exception {
        SSLSessionContext ctx = new SSLSessionContext(SSLSessionContext.MODE_PEER);
        SSLSocket sock = new SSLSocket(ctx);
        SSL x = sock.getSSL();
        x.setTimeout(100);
        Throwable[] got = new Throwable[1];
        Thread t = new Thread(() -> {
            try { x.read(sock, new byte[16], 16); } catch (Throwable e) { got[0] = e; }
        });
        // Because the main thread holds sock's monitor, t blocks on entering checkOpen. The loop
        // waits for BLOCKED, meaning the read has already taken the SSL handle.
        synchronized (sock) { // the read holds the handle and waits at sock.checkOpen()
            t.start();
            while (t.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            x.close(); // put off while the read holds it
            try { x.getError(0); fail(); } catch (SocketException e) { } // refused
        }
        t.join();
        // the read still had its handle and closed it on the way out
        assertTrue(got[0] instanceof SocketException && !(got[0] instanceof SocketTimeoutException));
        sock.close();
        ctx.close();
    }

    private static String[] certAndKey() throws Exception {
        File dir = Files.createTempDirectory("cldctls").toFile();
        String c = dir + "/c.pem", k = dir + "/k.pem";
        // Writes a self-signed RSA 2048 certificate and an unencrypted key into a fresh temporary
        // directory.
        Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-sha256", "-nodes",
                "-days", "1", "-subj", "/CN=test", "-keyout", k, "-out", c).redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps openssl from blocking on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return new String[] {c, k};
    }

    /** same PEAP keys on both ends */
    private static void assertSameKeys(SSL x, SSL y) throws Exception {
        // The four 32-byte buffers hold x's receive and send keys, then y's receive and send keys.
        byte[][] k = new byte[4][32];
        x.getRecvSendKeys(k[0], k[1]);
        y.getRecvSendKeys(k[2], k[3]);
        assertArrayEquals(k[0], k[2]);
        assertArrayEquals(k[1], k[3]);
        // Matching receive keys and matching send keys on both ends must still differ from each
        // other. The master key must be the same 48 bytes on both sides.
        assertFalse(Arrays.equals(k[0], k[1]));
        assertArrayEquals(x.getMasterKey(), y.getMasterKey());
        assertEquals(48, x.getMasterKey().length);
    }

    /** client writes "hello" and expects "re:hello" back */
    private static Thread client(SSLSocket c, Throwable[] err) {
        Thread t = new Thread(() -> {
            try {
                c.write("hello".getBytes(), 5);
                byte[] buf = new byte[64];
                // A single read is expected to return the whole 8-byte reply.
                int n = c.read(buf, 64);
                assertEquals("re:hello", new String(buf, 0, n));
            } catch (Throwable e) { err[0] = e; }
        });
        t.start();
        return t;
    }

    @Test
    public void tlsSocketsAndMemoryBIOs() throws Exception {
        String[] ck = certAndKey();
        // Only the server context gets the certificate and key; the client contexts are built
        // without them.
        SSLSessionContext sctx = new SSLSessionContext(SSLSessionContext.MODE_PEER, ck[0], ck[1]);
        Throwable[] err = new Throwable[1];

        int port = freePort();
        SSLServerSocket ss = new SSLServerSocket(sctx);
        ss.listen(port);
        SSLSocket c = new SSLSocket(new SSLSessionContext(SSLSessionContext.MODE_PEER));
        c.connect("127.0.0.1", port);
        SSLSocket s = (SSLSocket) ss.accept();
        // The client runs on its own thread because both ends block in read and write while the
        // handshake runs.
        Thread t = client(c, err);
        byte[] buf = new byte[64];
        int n = s.read(buf, 64);
        // The count n + 3 covers the "re:" prefix, e.g. 5 + 3 = 8 for "re:hello".
        s.write(("re:" + new String(buf, 0, n)).getBytes(), n + 3);
        t.join(10000);
        // A failure on the client thread is rethrown here so the test fails with it.
        if (err[0] != null) throw new AssertionError(err[0]);
        assertSameKeys(c.getSSL(), s.getSSL());
        c.close();
        s.close();
        ss.close();

        // server over memory BIOs, as PEAP drives it
        java.net.ServerSocket js = new java.net.ServerSocket(0);
        c = new SSLSocket(new SSLSessionContext(SSLSessionContext.MODE_PEER));
        c.connect("127.0.0.1", js.getLocalPort());
        java.net.Socket peer = js.accept();
        t = client(c, err);
        SSLMem m = new SSLMem(sctx);
        byte[] in = new byte[20000], out = new byte[20000];
        String got = null;
        while (got == null) {
            n = peer.getInputStream().read(in);
            assertTrue(n > 0);
            // During the handshake read returns a negative value, and getError must then say
            // WANT_READ, meaning more peer bytes are needed. A positive value is the length of the
            // decrypted data in buf.
            int r = m.read(Arrays.copyOf(in, n), buf);
            if (r < 0) assertEquals(SSL.SSL_ERROR_WANT_READ, m.getError(r));
            // Writing the reply only queues encrypted bytes in m; the inner loop then sends them
            // to the client.
            if (r > 0) m.write(("re:" + (got = new String(buf, 0, r))).getBytes());
            while (m.pending() > 0) peer.getOutputStream().write(out, 0, m.readPeerChannel(out));
        }
        t.join(10000);
        if (err[0] != null) throw new AssertionError(err[0]);
        assertEquals("hello", got);
        assertSameKeys(c.getSSL(), m);
        m.close();
        c.close();
        peer.close();
        js.close();
    }
}
