package com.selrario.cldc.nodestatus;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.ThreadCounter;

/** 
    a service exposing the <code>NodeStatusRecord</code> information, allowing other services to
        collect node status.
        each node has one node status monitor which keeps one node status record;
        the record is brought up to date and returned when probed
*/
public class NodeStatusMonitor
extends Service {

    /** service type name exported to activator */
    static String TYPE = "NodeStatusMonitor";
    
    /** instance of the node status record */
    private static final NodeStatusRecord record = new NodeStatusRecord();    
    
    /** instance variable holding the node to which we are attached */
    private OrchestratorNode node;
    
    /** the one instance of this monitor on a node */
    private static NodeStatusMonitor instance;

    /** constructor declared private enforcing singleton property */
    private NodeStatusMonitor ( OrchestratorNode node) {
        // updateRecord reads the member count and the coordination mode from this node.
        this.node = node;
    }
    
    /**
        getInstance returns the monitor for this node, we make sure that there is only
        one of these.  if one isn't here then we create it and return it.
        @param node node for which to return the monitor
    */
    public static synchronized NodeStatusMonitor getInstance(OrchestratorNode node) {
        // Only the first caller's node is kept. Later calls with another node get the same
        // instance, still bound to the first node. Synchronized so two concurrent first calls
        // cannot create two monitors.
        if (instance == null) 
            instance = new NodeStatusMonitor(node);
        return instance;
    }

    /**
        given a node, return the instance of the node status record.
        @param node the node we want the status for
        @return the node status record
    */
    public static NodeStatusRecord record(OrchestratorNode node) {
        // The node argument is not used. Every caller gets the one static record.
        return record;
    }    
    
    /**
        implements the core method behavior for this service invoking the appropriate method
        @param name the method name we are invoking
        @param argument the data object determining our paramaters for the invocation
        @param result the places to put the method result
        @return whether the method was handled
        @exception IllegalStateException something bad happened during the handling
    */
    protected boolean doMethod(String name,  InvocationMessage argument,  InvocationResult result)  
    throws IllegalStateException {
        // Only "getStatus" is handled; false reports any other name as not handled. The record is
        // refreshed before it is added, so each probe sees current values.
        if (name.equals("getStatus")) {
            updateRecord();
            result.add(record);
            return true;           
        }
        return false;
    }

    /**
        update our node status record 
    */    
    private void updateRecord() {
        // node.masterCriteria() and node.coordinationAgent() must both be non-null when getStatus
        // is invoked.
        record.setMemberCount(node.masterCriteria().members());
        record.setCoordinationMode(node.coordinationAgent().isServer());
        // Thread.activeCount() here, versus the ThreadCounter figure stored as threads_used on the
        // next line.
        record.setThreadCount();
        record.setThreadsUsed(ThreadCounter.getThreadsUsed());
    }
    
    /**
        short cut info log method
    */
    private void info(String m) {
        Log.info(m);
    }
    
    /**
        our singleton service manager class knows how to build and expose these
    */
     static class InstanceManager extends ServiceInstanceManager {          
        /** returns our type name */
        public String typeName() {
            // The name under which the activator registers this service.
            return TYPE;
        }

        /** this method returns the instance of the service
            @param adminAddress our admin address
            @param node the node that this service will be attached to
            @param activator our parent activator
        */
        public Service getInstance(String adminAddress, OrchestratorNode node, Activator activator )
        throws Exception {
            // The admin address and activator are ignored. Every manager returns the one
            // singleton.
            return NodeStatusMonitor.getInstance(node);
        }
    }   
}
