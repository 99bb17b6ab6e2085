package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.MessageClassifier;
import com.selrario.cldc.messaging.MessageNotUnderstoodException;
import com.selrario.cldc.net.Socket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.transfer.TransferBase;
import com.selrario.cldc.util.ControlledThread;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.ThreadCounter;

import java.io.IOException;

/**
 * Serves one connected client on its own thread. The thread is registered at construction but runs
 * only after start().
 */
public class ClientAgent extends TransferBase implements ControlledThread {

    private static final String TYPE = "ClientAgent";

    /**
     * This is a default client id put in messages when a client
     * connects but before a message is received.  This should be
     * overwritten very quickly.
     */
    private static final String DEFAULT_SENDER_ID = "newly connected client";

    private final CoordinatorServer server;
    private volatile boolean done = false;

    private String senderID = DEFAULT_SENDER_ID;

    private final Thread thread = new Thread(this);

    private final int SHUTDOWN_TIMEOUT = 1000;
    
    public ClientAgent(CoordinatorServer coordServer, Schema schema, Socket s) {
	super(schema, s);
	server = coordServer;
        ThreadCounter.register(thread);
    }
    
    public void finalize() {
        ThreadCounter.deregister(thread);
    }
    
    /**
     * A receive timeout only repeats the read so the done flag is rechecked. Any other failure
     * ends the loop.
     */
    public void run() {

	try {
	    while(!done) {
		try {

		    Message msg = MessageClassifier.classifyMessage(this, receive());
		    // Each message replaces the sender id, so id() reports the latest sender instead of
		    // the placeholder.
		    setSenderID(msg.getSenderId());
		    MessageHolder holder = new MessageHolder(msg);
				
		    server.handleMessage(holder);
		} catch (SocketTimeoutException ex) {
		    // pass
		}
	    }

	} catch (SocketException ex) {
	    error(ex);
	} catch (IOException ex) {
	    error(ex);
	} catch (XMLRepresentationException ex) {
	    error(ex);
	} catch (MessageNotUnderstoodException ex) {
	    Log.emergency(ex);
	} catch (Exception ex) {
	    Log.emergency(ex);
	} catch (Throwable ex) {
	    Log.emergency(ex);
	}	

	// Reached on every exit path, including Throwable, so the agent always leaves the server
	// before closing.
	server.dropAgent(this);
	close();
    }

    private void info(String string) {
	Log.info(TYPE, string);
    }
    
    private synchronized void setSenderID(String id) {
	senderID = id;
    }
    
    public synchronized String id() {
	return senderID;
    }

    
    public void error(Exception ex) {
	Log.error(TYPE, ex);
    }
    
    public void debug(String string) {
	Log.debug(TYPE, string);
    }

    /**
     * Sets done first so the run loop stops at its next check.
     */
    public void close() {
	signalToStop();
	super.close();
    }

    private void signalToStop() {
	done = true;
    }
    
    /**
     * Only signals the loop and does not join the thread.
     */
    public void waitForStop() {
	signalToStop();
    }

    /**
     * The agent joins the server's group only after the acceptance send returns. A SocketException
     * skips addAgent.
     */
    public void send(Message msg) throws SocketException {
	super.send(msg);

	/*
	 * when a membership acceptance message has been sent, the
	 * client agent becomes part of a cluster
	 */
	if (msg.typeName().equals("MembershipAcceptedMessage")) {
	    server.addAgent(this);
	}
    }

    /**
     * Same rule as send(Message), but keyed by the caller's id instead of the message's type name.
     */
    public void send(StringBuffer buf, String id) throws SocketException {
	super.send(buf);

	/*
	 * when a membership acceptance message has been sent, we add
	 * the client agent to the member group of the server
	 */
	if (id.equals("MembershipAcceptedMessage")) {
	    server.addAgent(this);
	}
    }

    public void start() {
	thread.start();
    }
}
