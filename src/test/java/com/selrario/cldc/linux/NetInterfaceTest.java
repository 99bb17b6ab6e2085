/*
 * Checks NetInterface address lookups on the loopback device, using an anonymous subclass that
 * only supplies a device name, and checks that every lookup on an absent device gives null.
 */
package com.selrario.cldc.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetInterfaceTest {
    @Test
    public void loopback() {
        NetInterface lo = new NetInterface() {
            public String getDeviceName() { return "lo"; }
        };
        assertEquals("127.0.0.1", lo.getIPAddress("lo"));
        assertEquals("255.0.0.0", lo.getNetmask("lo"));
        assertEquals("00:00:00:00:00:00", lo.getHardwareAddress("lo"));
        assertNull(lo.getIPAddress("nosuchdev0"));
        assertNull(lo.getNetmask("nosuchdev0"));
        assertNull(lo.getHardwareAddress("nosuchdev0"));
    }
}
