/*
 * Exposes cluster synchronization as an activation service. The nested InstanceManager, registered
 * by SynchronizationPackage, gives the activator one shared SynchronizationService held in a
 * static field. doMethod maps the invocation key "synchronizeCluster" to the node's
 * synchronization agent, which makes the configuration model handle a configuration change.
 */
package com.selrario.cldc.synchronization;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.orchestrator.OrchestratorNode;

public class SynchronizationService extends Service {

    private static final String TYPE = "SynchronizationService";
    
    private final OrchestratorNode node;
    private static SynchronizationService instance;
    
    public SynchronizationService(OrchestratorNode node) {
        this.node = node;
    }

    /**
     * Creates the shared instance on the first call only. Later calls return that instance even
     * when passed a different node, so the first node given is kept.
     */
    public synchronized static SynchronizationService getInstance(OrchestratorNode node) {
        if(instance == null) {
            instance = new SynchronizationService(node);
        }
        
        return instance;
    }
    
    protected boolean doMethod(String methodKey, InvocationMessage
			args , InvocationResult result) throws Exception {
        // we only do synchronizeCluster
        if (methodKey.equals("synchronizeCluster")) {
            node.synchronizationAgent().synchronizeCluster();
            return true;
        }
        
        
        // Any other method key does nothing and returns false.
        return false;
	}
    
    static class InstanceManager extends ServiceInstanceManager { 
        
        /* The name by which this service type's instance manager will be known */
        public String typeName() {
            return TYPE;
        }
        
        /** 
         * Returns the shared instance of this service; the key is ignored.
         */
        public Service getInstance(String key, OrchestratorNode node, Activator activator) throws Exception {
            // The key and the activator are ignored, so every key maps to the same shared
            // instance.
            return SynchronizationService.getInstance(node);
        }
        
    }
}
