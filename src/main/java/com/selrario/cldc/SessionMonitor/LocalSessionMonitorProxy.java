/*
 * Stands in for the session monitor of a remote cluster member. getCurrentRecords invokes
 * "get_current_records" on that member and rebuilds each returned XML record as a
 * SessionStatusRecord.
 */
package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.clustermembership.InvocationFailureException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: LocalSessionMonitorProxy
 * <p/>
 * A LocalSessionMonitorProxy fetches the current session status records
 * by a remote method invocation on the LocalSessionMonitor of a cluster member.
 */

public class LocalSessionMonitorProxy implements LocalSessionMonitor {
	private ClusterMember clusterMember;
	
	public LocalSessionMonitorProxy(ClusterMember clusterMember) {
		this.clusterMember = clusterMember;
	}

	public Enumeration getCurrentRecords() throws InvocationFailureException {
		InvocationResult result = clusterMember.InvokeMethod(LocalSessionMonitor.TYPE, "get_current_records");
		Vector v = new Vector();
		// The whole list is built before anything is returned. If any one record cannot be read
		// from XML, the call fails with InvocationFailureException and none of this member's
		// records come back.
		for (Enumeration e = result.records().elements(); e.hasMoreElements();) {
			try {
				v.addElement(new SessionStatusRecord((XMLRecord)e.nextElement()));
			} catch (XMLRepresentationException e1) {
				throw new InvocationFailureException(e1);
			}
		}
		return v.elements();
	}
	
	public ClusterMember getMember() {
		return clusterMember;
	}

}
