/*
 * Stands in for a remote member's neighborhood monitor, so the factory's callers treat local and
 * remote monitors alike. getCurrentRecords calls get_current_records on that member's service and
 * rebuilds each returned XML record as a WirelessNeighborhoodRecord.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.clustermembership.InvocationFailureException;

import java.util.Enumeration;
import java.util.Vector;

public class LocalWirelessNeighborhoodMonitorProxy implements
		LocalWirelessNeighborhoodMonitor {
	private com.selrario.cldc.clustermembership.ClusterMember clusterMember;

	public LocalWirelessNeighborhoodMonitorProxy(
			com.selrario.cldc.clustermembership.ClusterMember clusterMember) {
		this.clusterMember = clusterMember;
	}

	public Enumeration getCurrentRecords()
			throws com.selrario.cldc.clustermembership.InvocationFailureException {
		InvocationResult res = clusterMember
				.InvokeMethod(
						com.selrario.cldc.channelplanner.LocalWirelessNeighborhoodMonitor.TYPE,
						"get_current_records");
		Vector v = new Vector();
		Enumeration e = res.records().elements();
		while (e.hasMoreElements()) {
			// One record that fails to parse aborts the whole call with an
			// InvocationFailureException wrapping the parse error, and records parsed before it
			// are dropped.
			try {
				v.addElement(new WirelessNeighborhoodRecord(
						(XMLRecord) e.nextElement()));
			} catch (com.selrario.cldc.DataPath.XMLRepresentationException e2) {
				throw new com.selrario.cldc.clustermembership.InvocationFailureException(
						e2);
			}
		}

		return v.elements();
	}

	public com.selrario.cldc.clustermembership.ClusterMember getMember() {
		return clusterMember;
	}

}
