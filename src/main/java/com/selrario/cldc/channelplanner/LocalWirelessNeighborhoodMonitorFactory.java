/*
 * Builds one neighborhood monitor per cluster member so callers can gather records from the whole
 * cluster by iterating the result. Each remote member from the membership agent gets a proxy, and
 * this node contributes its own monitor service, looked up by TYPE.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.Activation.ServiceException;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class LocalWirelessNeighborhoodMonitorFactory {

	final OrchestratorNode node;

	public LocalWirelessNeighborhoodMonitorFactory(OrchestratorNode node)
			throws ActivatorException {
		this.node = node;
	}

	public Enumeration getMonitors() {
		Enumeration nodes = node.membershipAgent().getMembers();
		Vector v = new Vector();
		while (nodes.hasMoreElements()) {
			ClusterMember m = (ClusterMember) nodes.nextElement();
			// This node is skipped here and added below as its local service instead of a proxy.
			if (!m.isNode(node)) {
				v.addElement(new LocalWirelessNeighborhoodMonitorProxy(m));
			}
		}
		// If the local service lookup fails, only a warning is logged and the enumeration holds
		// just the remote proxies.
		try {
			v.addElement(node
					.service(com.selrario.cldc.channelplanner.LocalWirelessNeighborhoodMonitor.TYPE));
		} catch (ServiceException e) {
			Log.warning("LocalWirelessNeighborhoodMonitorFactory", e);
		}
		return v.elements();
	}

	private void debug(String msg) {
		Log.debug("LocalWirelessNeighborhoodMonitorFactory", msg);
	}

}
