/*
 * Drives Activator.invoke without sockets, using the services that HealthMonitorPackage installs.
 * The request and the reply both pass through XML bytes, so results are read as a client would
 * read them; the checks cover one normal result and three kinds of failure.
 */
package com.selrario.cldc.Activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.HealthMonitor.HealthMonitorPackage;
import com.selrario.cldc.HealthMonitor.SystemHealthMonitor;

import org.junit.Test;

public class ActivatorTest {

    /** calls the activator as a client would, through the reply's bytes */
    private static InvocationResult call(String service, String method) throws Exception {
        // The activator gets a null node and is never started; invoke does not need the listener.
        Activator activator = new Activator(null);
        HealthMonitorPackage.Install(activator);
        StringBuffer request = new StringBuffer();
        new InvocationMessage(service, method).appendAsXML(request);
        StringBuffer reply = new StringBuffer();
        // Because invoke catches all failures, there is always a result to parse back, even for an
        // unknown service.
        activator.invoke(request.toString().getBytes()).appendAsXML(reply);
        return new InvocationResult(reply.toString().getBytes());
    }

    @Test
    public void healthRecordComesBack() throws Exception {
        InvocationResult r = call("SystemHealthMonitor", "getHealthRecord");
        assertNull(r.getException());
        assertEquals("HealthRecord", ((GenericRecord) r.records().elementAt(0)).typeName());
    }

    @Test
    public void failuresComeBackAsExceptions() throws Exception {
        // The expected class is this package's IllegalStateException; getException joins the
        // record's class and message with a colon.
        assertEquals("com.selrario.cldc.Activation.IllegalStateException: "
                + SystemHealthMonitor.GENERATED_EXCEPTION,
                call("SystemHealthMonitor", "generateException").getException().getMessage());
        assertEquals("com.selrario.cldc.Activation.ServiceException: service SystemHealthMonitor has no method nosuch",
                call("SystemHealthMonitor", "nosuch").getException().getMessage());
        // An unknown service fails at lookup, before any method is tried.
        assertEquals("com.selrario.cldc.Activation.ServiceException: no service named NoSuch",
                call("NoSuch", "x").getException().getMessage());
    }
}
