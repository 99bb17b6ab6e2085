/*
 * Snapshots a table's values and sends one message to each as a ClientAgent; a socket failure on
 * one agent is logged and the others still receive it.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AgentGroup {

    private final Vector group = new Vector();

    /**
     * Copies only the values, once; later changes to the table are not seen by this group.
     */
    public AgentGroup(Hashtable gr) {
	Enumeration elems = gr.elements();
	while(elems.hasMoreElements()) {
	    group.addElement(elems.nextElement());
	}
    }

    public void send(Message msg) {

	Enumeration elems = group.elements();
	while (elems.hasMoreElements()) {
	    ClientAgent agent = (ClientAgent) elems.nextElement();
	    try {
		agent.send(msg);
	    } catch (SocketException ex) {
		error(ex);
	    }
	}
    }

    private void error(SocketException ex) {
	Log.error("AgentGroup", ex);
    }
}
