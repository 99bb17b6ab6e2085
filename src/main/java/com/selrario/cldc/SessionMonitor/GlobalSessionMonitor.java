/*
 * Serves a cluster-wide session status table. Each call of getSessionStatusTable builds a new
 * table from the monitors that LocalSessionMonitorFactory supplies. doMethod exposes the table to
 * remote callers under METHOD_GET_SESSION_STATUS_TABLE by copying each record into the invocation
 * result.
 */
package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;

/**
 * Class: GlobalSessionMonitor
 * <p/>
 * Collects the session records of every local session monitor in the cluster
 * into one session status table.
 */
public class GlobalSessionMonitor extends Service {
	private LocalSessionMonitorFactory monitorFactory;
	public static final String TYPE = "GlobalSessionMonitor";
	public static final String METHOD_GET_SESSION_STATUS_TABLE = "getSessionStatusTable";
	
	GlobalSessionMonitor(OrchestratorNode node) throws ActivatorException {
		monitorFactory = new LocalSessionMonitorFactory(node);
	}
	
	public SessionStatusTable getSessionStatusTable() {
		// For each station MAC the table keeps the record with the smallest age. If two members
		// report the same station at 300 and 1200 msec inactive, the 300 one is kept. A monitor
		// whose call throws InvocationFailureException adds nothing.
		SessionStatusTable currentTable = new SessionStatusTable();
		for (Enumeration monitors = monitorFactory.getMonitors(); monitors.hasMoreElements();)
			currentTable.addRecords((LocalSessionMonitor) monitors.nextElement());
		return currentTable;
	}

	private void debug(String s) {
		Log.debug("GlobalSessionMonitor", s);
	}
	
	protected boolean doMethod(String methodName, InvocationMessage inMessage, InvocationResult result) throws Exception {
		// Any other method name returns false and leaves the result untouched.
		if (methodName.equals(METHOD_GET_SESSION_STATUS_TABLE)) 
			for (Enumeration e = getSessionStatusTable().records(); e.hasMoreElements();)
				result.add((GenericRecord)e.nextElement());
		else 
			return false;
		return true;
	}

	static class InstanceManager extends ServiceInstanceManager {
		protected String typeName() {
			return TYPE;
		}

		public Service getInstance(String instanceName, OrchestratorNode orchestrator,
				Activator activator) throws ActivatorException {
			// instanceName and activator are not used, and each call returns a new monitor.
			return new GlobalSessionMonitor(orchestrator);
		}
		
	}

}
