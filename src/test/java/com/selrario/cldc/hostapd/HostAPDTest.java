package com.selrario.cldc.hostapd;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrario.cldc.net.SocketException;

import java.io.File;

import org.junit.Test;

/** abstract unix names of this namespace only */
public class HostAPDTest {
    private static void askNobody(String name) {
        try { HostAPD.getHostAPD().requestResponse(name, "PING"); fail(); } catch (SocketException e) { } // no daemon there
    }

    @Test
    public void failedRequestsCloseTheirSockets() {
        String nobody = "cldctest-" + System.nanoTime();
        askNobody(nobody);
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) askNobody(nobody);
        assertTrue(new File("/proc/self/fd").list().length < before + 10);
    }
}
