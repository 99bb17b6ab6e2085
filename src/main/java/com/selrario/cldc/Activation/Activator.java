/*
 * Runs the node's invocation server. start opens PORT and starts a listener thread, which gives
 * each accepted connection its own thread; that thread reads one request, passes it to invoke and
 * writes back one result. invoke looks the service up by the request's class field, first in
 * services and then through the manager stored under that same key, and calls the named method,
 * locking the service object when it is not threadable. Any failure, from bad XML to a missing
 * method, comes back as an ExceptionRecord rather than an exception. waitForStop ends the accept
 * loop, and invokeServerMethod lets a service pass a call on to the cluster master.
 */
package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.clustermastering.ClusterMaster;
import com.selrario.cldc.clustermembership.ManualClusterMember;
import com.selrario.cldc.net.ServerSocket;
import com.selrario.cldc.net.Socket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.net.TrivialRecordFramer;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the node's named services, builds them through their instance managers
 * and answers invocations of their methods on TCP port 39852, one per connection.
 */
public class Activator implements Runnable {

    public static final int PORT = 39852;

    /**
     * Milliseconds that accept blocks before timing out, so the listener checks running at least
     * this often; waitForStop can therefore wait about five seconds.
     */
    private static final int ACCEPT_TIMEOUT = 5 * 1000;

    /**
     * Set on each accepted socket before the request is read, so a client that stops sending does
     * not hold its serving thread without limit.
     */
    private static final int REQUEST_TIMEOUT = 15 * 1000;

    private final OrchestratorNode node;

    /** type name to ServiceInstanceManager */
    private final Hashtable managers = new Hashtable();

    /** service name to Service */
    private final Hashtable services = new Hashtable();

    private ServerSocket serverSocket;

    private Thread listener;

    /**
     * Volatile because waitForStop writes it on one thread while the listener's loop reads it on
     * another.
     */
    private volatile boolean running = false;

    public Activator(OrchestratorNode node) {
        this.node = node;
    }

    public void addInstanceManager(ServiceInstanceManager m) {
        managers.put(m.typeName(), m);
    }

    public void addService(String name, Service s) {
        services.put(name, s);
    }

    /**
     * @return the service registered under name, else one built by the manager of that type
     */
    public synchronized Service service(String name) throws ServiceException {
        Service s = (Service) services.get(name);
        if (null != s) {
            return s;
        }
        // Managers are keyed by type name but looked up by service name, so one is found only when
        // the two match; the built service is not put into services, so each later lookup asks the
        // manager again.
        ServiceInstanceManager m = (ServiceInstanceManager) managers.get(name);
        try {
            if (null != m) {
                s = m.getInstance(name, node, this);
            }
        } catch (Exception e) {
            // A failing manager is only logged, and the caller then gets the no-service message
            // instead of the manager's own exception.
            Log.error(e);
        }
        if (null == s) {
            throw new ServiceException("no service named " + name);
        }
        return s;
    }

    public void start() throws SocketException {
        serverSocket = new ServerSocket();
        serverSocket.setTimeout(ACCEPT_TIMEOUT);
        serverSocket.listen(PORT);
        running = true;
        listener = new Thread(this, "activator");
        listener.start();
    }

    public void run() {
        while (running) {
            try {
                final Socket sock = serverSocket.accept();
                // One thread per connection means a slow client or a long method does not hold up
                // further accepts.
                new Thread(new Runnable() {
                    public void run() {
                        serve(sock);
                    }
                }).start();
            } catch (SocketTimeoutException e) {
                // look at the stop flag again
            } catch (SocketException e) {
                Log.error(e);
            }
        }
        // Reached only after running is false and the last accept has returned, so the listener
        // closes its own socket.
        serverSocket.close();
    }

    public void waitForStop() throws ActivatorException {
        running = false;
        // Joining is skipped when start never ran and when the listener itself calls this, because
        // a thread that joins itself never returns.
        if (null != listener && Thread.currentThread() != listener) {
            try {
                listener.join();
            } catch (InterruptedException e) {
                throw new ActivatorException(e.toString());
            }
        }
    }

    /** reads one NUL-terminated request and answers it with one result */
    private void serve(Socket sock) {
        try {
            sock.setTimeout(REQUEST_TIMEOUT);
            TrivialRecordFramer framer = new TrivialRecordFramer(sock);
            StringBuffer reply = new StringBuffer();
            // invoke never throws, so even an unparsable request gets a reply, one carrying an
            // ExceptionRecord.
            invoke(framer.receiveRecord()).appendAsXML(reply);
            framer.sendRecord(reply.toString().getBytes());
        } catch (SocketException | IOException e) {
            Log.error(e);
        } finally {
            sock.close();
        }
    }

    /**
     * Calls the method an InvocationMessage names; failures come back as ExceptionRecords.
     */
    public InvocationResult invoke(byte[] request) {
        InvocationResult res = new InvocationResult();
        try {
            InvocationMessage msg = new InvocationMessage(request);
            Service s = service(msg.className());
            boolean handled;
            // Non-threadable services are locked on their own object, so calls to one such service
            // run one at a time while calls to different services still overlap.
            if (s.isThreadable()) {
                handled = s.doMethod(msg.methodName(), msg, res);
            } else {
                synchronized (s) {
                    handled = s.doMethod(msg.methodName(), msg, res);
                }
            }
            // doMethod returns false when it has no method by that name, and this is reported as a
            // ServiceException record.
            if (!handled) {
                res.add(new ExceptionRecord(new ServiceException("service "
                        + msg.className() + " has no method " + msg.methodName())));
            }
        } catch (Throwable t) {
            // Catching Throwable turns parse errors, lookup failures and method exceptions alike
            // into a record; e.g. class NoSuch gives ServiceException: no service named NoSuch.
            res.add(new ExceptionRecord(t));
        }
        return res;
    }

    /**
     * Forwards a call to the cluster master and copies its records into res.
     */
    public boolean invokeServerMethod(String methodName, InvocationMessage msg,
            InvocationResult res) throws Exception {
        ClusterMaster master = node.clusterMasterAgent().getMaster();
        // Forwarding from the master itself would send the call back to this node, so it is
        // refused.
        if (master.isLocal()) {
            throw new ServiceException("cannot forward " + msg.className() + "."
                    + methodName + ": this node is the cluster master");
        }
        // Hashtable.clone is a shallow copy, so removing class and method changes only the
        // parameters sent; InvokeMethod takes those two as separate arguments.
        Hashtable params = (Hashtable) msg.asHashTable().clone();
        params.remove("class");
        params.remove("method");
        InvocationResult remote = new ManualClusterMember(master.getAddress())
                .InvokeMethod(msg.className(), methodName, params);
        // The remote records, including any ExceptionRecord, are appended after what res already
        // holds, and the method always reports the call as handled.
        for (Enumeration e = remote.records().elements(); e.hasMoreElements();) {
            res.add((GenericRecord) e.nextElement());
        }
        return true;
    }
}
