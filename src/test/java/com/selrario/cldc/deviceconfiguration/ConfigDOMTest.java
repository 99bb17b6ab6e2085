/*
 * Checks that ConfigDOM yields the top-level objects of a configuration document in order, and
 * that removing a shared field from a Schema succeeds only once.
 */
package com.selrario.cldc.deviceconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class ConfigDOMTest {

    @Test
    public void objectsOfTheConfigurationDocument() throws Exception {
        ConfigDOM dom = new ConfigDOM(new Schema(), ("<?xml version=\"1.0\"?>\n<I802config>\n"
                + "<cluster><clusterable>1</clusterable><location></location></cluster>\n"
                + "<interface name=\"br0\"><ip>10.10.100.11</ip></interface>\n</I802config>\n").getBytes());
        // objects enumerates the children of I802config in order, cluster and then the interface
        // named br0; the prolog and newlines yield none.
        Enumeration e = dom.objects();
        ConfigObject cluster = (ConfigObject) e.nextElement();
        assertEquals("cluster", cluster.typeName());
        assertEquals("1", cluster.field("clusterable"));
        // An empty element reads as an empty string.
        assertEquals("", cluster.field("location"));
        ConfigObject br0 = (ConfigObject) e.nextElement();
        assertEquals("br0", br0.getNameAttribute());
        assertEquals("10.10.100.11", br0.field("ip"));
        assertFalse(e.hasMoreElements());
    }

    @Test
    public void removingASharedFieldTwice() {
        Schema schema = new Schema();
        assertTrue(schema.removeSharedField("basic-rate", "rate"));
        // The second removal finds the field already gone and returns false.
        assertFalse(schema.removeSharedField("basic-rate", "rate"));
    }
}
