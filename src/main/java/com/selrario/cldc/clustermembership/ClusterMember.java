/*
 * Sends a named class and method invocation to the activator listening on Activator.PORT at this
 * member's IP address, and returns the parsed reply. InvokeMethod opens a socket with a 15 second
 * timeout and builds an InvocationMessage, adding each params entry as a string field. It sends
 * the message as one XML record through a TrivialRecordFramer, reads one record back and parses it
 * into an InvocationResult. Each failing step is turned into an InvocationFailureException, and
 * the socket is closed in a finally block. Subclasses supply the address and identity accessors
 * that the invocation code relies on.
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.net.Socket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.TrivialRecordFramer;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
	A ClusterMember holds information about a particular member of 
	the cluster.

	This is an abstract class, providing the public interface for cluster 
	member objects.  Subclasses supply the actual data, usually by wrapping 
	another object (the ClusteredAP in the case of StoredClusterMember, for 
	example), and share the method invocation code defined here.
*/

public abstract class ClusterMember {
	public ClusterMember() {
	}
	
	private void debug(String debugStr) {
		Log.debug("ClusterMember", debugStr);
	}
	
	public InvocationResult InvokeMethod(String className, String methodName) 
	throws InvocationFailureException {
		// Passing null params means the message carries only the class and method names.
		return InvokeMethod(className, methodName, null);
	}
	
	public InvocationResult InvokeMethod(String className, String methodName,
										 Hashtable params) 
	throws InvocationFailureException {
		
		Socket sock;
		try {
			// Created outside the try/finally, because if construction fails there is no socket to
			// close.
			sock = new Socket();
		} catch (SocketException se) {
			throw new InvocationFailureException(se.toString());
		}
		try {
			// The 15000 ms TIMEOUT is applied before connecting, so it is in place for every later
			// send and receive.
			sock.setTimeout(TIMEOUT);
			try {
				sock.connect(ipAddress(), Activator.PORT);
			} catch (SocketException se) {
				throw new InvocationFailureException(
					"could not connect to activator at " + ipAddress());
			}
			InvocationMessage msg = new InvocationMessage(className, methodName);

			if (null != params) {
				Enumeration keys = params.keys();
				while (keys.hasMoreElements()) {
					// Keys should be Strings, because the value is looked up by the key's toString
					// form; values are sent as their toString text.
					String key = keys.nextElement().toString();
					msg.field(key, params.get(key).toString());
				}
			}
			TrivialRecordFramer framer = new TrivialRecordFramer(sock);
			try {
				sendMessage(framer, msg);
			} catch (SocketException e) {
				throw new InvocationFailureException(
					"failed sending message to activator: " + e.getMessage());
			}
			byte[] response = null;
			try {
				// Any exception from the framer, not just SocketException, is reported as a
				// receive failure.
				response = framer.receiveRecord();
			} catch (Exception e) {
				throw new InvocationFailureException(
					"failed receiving message from activator: " + e.getMessage());
			}
			InvocationResult result = null;
			try {
				result = new InvocationResult(response);
			} catch (XMLRepresentationException xre) {
				throw new InvocationFailureException(xre.toString());
			}
			// A failure reported by the activator arrives inside a successfully parsed result and
			// is rethrown here to the caller.
			InvocationFailureException icfe = result.getException();
			if (null != icfe) {
				throw icfe;
			}
			return result;
		} finally {
			// Runs on success and on every thrown failure after the socket exists, so no
			// connection is left open.
			sock.close();
		}
	}
	
	private void sendMessage(TrivialRecordFramer framer, InvocationMessage msg) 
	throws SocketException {
		// The XML is encoded with the platform default charset by getBytes() and sent as a single
		// framed record.
		StringBuffer xmlRepresentation = new StringBuffer();
		msg.appendAsXML(xmlRepresentation);
		framer.sendRecord(xmlRepresentation.toString().getBytes());
	}
	
	/**
	 * ipAddress() picks the activator that InvokeMethod contacts; the other accessors describe the
	 * member to callers.
	 */
	public abstract String ipAddress();
	public abstract String location();
	public abstract boolean isNode(OrchestratorNode node);
	public abstract String id();
	public abstract String radioMacs();
	
	/**
		time = 15 seconds
	*/
	private static final int TIMEOUT = 15 * 1000;
}
