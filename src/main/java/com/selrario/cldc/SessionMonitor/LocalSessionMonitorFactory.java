package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.Activation.ServiceException;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.clustermembership.ClusterMembership;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: LocalSessionMonitorFactory
 * <p/>
 * Supplies a LocalSessionMonitor for every member of the cluster: a proxy
 * for each remote member and the local service for this node.
 */
public class LocalSessionMonitorFactory {
	
	final ClusterMembership membership;
	final OrchestratorNode node;
	
	public LocalSessionMonitorFactory(OrchestratorNode node) throws ActivatorException {
		membership = node.membershipAgent();
		this.node = node;
	}
	
	/**
	 * Remote members come first as proxies and this node last. isNode keeps this node from also
	 * being queried over the network. Since the table keeps the earlier record on equal age, the
	 * local record loses such ties. Without a local service only the proxies are returned.
	 */
	public Enumeration getMonitors() {
		Enumeration members = membership.getMembers();
		Vector v = new Vector();
		while (members.hasMoreElements()) {
			ClusterMember nextMember = (ClusterMember) members.nextElement(); 
			if (!nextMember.isNode(node))
				v.addElement(new LocalSessionMonitorProxy(nextMember));
		}
		try {
			v.addElement(node.service(LocalSessionMonitor.TYPE));
		} catch (ServiceException e) {
			// no local service... easy to handle.
		}
		return v.elements();
	}

	private void debug(String s) {
		Log.debug("LocalSessionMonitorFactory", s);
	}	
}
