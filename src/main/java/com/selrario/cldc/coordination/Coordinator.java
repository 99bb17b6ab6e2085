/*
 * Contract for the role a node plays in a cluster, implemented by CoordinatorServer and
 * CoordinatorClient. CoordinationAgent builds one, runs coordinate on its own thread, and forwards
 * broadcasts, probe responses and deletion checks to it from other threads.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.BadMessageException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.MessageNotUnderstoodException;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;

import java.io.IOException;

public interface Coordinator {
	/**
	 * Called once per instance by CoordinationAgent.run; when it returns or throws, the agent
	 * discards this instance and seeks another.
	 */
	public void coordinate() throws
	ElementNotFoundException,
	MessageNotUnderstoodException,
	SocketException,
	XMLRepresentationException,
	IOException, 
	MalformedHTTPMessageException,
	LSQLException,
	APConfException,
	BadMessageException,
	InvalidTimingException,
	AgentNotRunningException,
	CoordinatorLostException;

    /**
     * Invoked from other threads by deactivate and masterChanged while coordinate may still be
     * running.
     */
    public void stopCoordinating();

    public void broadcast(Message msg) throws XMLRepresentationException,
    		IOException,
    		MalformedHTTPMessageException,
    		LSQLException,
    		APConfException,
					  SocketException;

    public boolean isServer();


    public boolean isActive();


    public void handleProbeResponse(ProbeResponseMessage msg);


    public void checkForDeletions();
}
