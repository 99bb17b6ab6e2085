/*
 * Produces this node's session status records and serves them to other cluster members.
 * getCurrentRecords turns each association that the node reports into a SessionStatusRecord
 * enriched with the node's authentication history. doMethod answers the "get_current_records" call
 * that LocalSessionMonitorProxy sends.
 */
package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: LocalSessionMonitorImpl
 * <p/>
 * Registered as LocalSessionMonitor, this is the service instance 
 * that builds the session status records of this node.
 */
public class LocalSessionMonitorImpl extends Service implements LocalSessionMonitor {
	private final OrchestratorNode node;
	
	public LocalSessionMonitorImpl(OrchestratorNode node) {
		this.node = node;
	}
	
	private void debug(String s) {
		Log.debug("LocalSessionMonitorImpl", s);
	}

	public Enumeration getCurrentRecords() {
		Vector status = new Vector();
		
		// Associations are reread on every call. Each resulting record also gets an integer error
		// rate: for example, 3 failed retries out of 40 packets gives 100*3/40 = 7.
		Enumeration assocRecords = node.associations().currentRecords();
		while (assocRecords.hasMoreElements()) {
			AssociationRecord associationRecord = (AssociationRecord) assocRecords.nextElement();
			status.addElement(new SessionStatusRecord(node,associationRecord,node.authHistory()));
		}
		
		return status.elements();
	}
	
	protected boolean doMethod(String methodName, InvocationMessage inMessage, InvocationResult result) throws Exception {
		// This name must stay identical to the one LocalSessionMonitorProxy invokes.
		if (methodName.equals("get_current_records")) 
			for (Enumeration e = getCurrentRecords(); e.hasMoreElements();)
				result.add((GenericRecord)e.nextElement());
		else 
			return false;
		return true;
	}

	static class InstanceManager extends ServiceInstanceManager {
		protected String typeName() {
			return LocalSessionMonitor.TYPE;
		}
		
		public Service getInstance(String instanceName, OrchestratorNode orchestrator, Activator activator) throws Exception {
			LocalSessionMonitorImpl instance = new LocalSessionMonitorImpl(orchestrator);
			// The instance is registered with the activator under instanceName before it is
			// returned.
			activator.addService(instanceName, instance);
			return instance;
		}
		
	}
}
