package com.selrario.cldc.synchronization;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.ConfigurationChangeListener;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.ConfigurationModel;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.deviceconfiguration.ObjectList;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.io.IOException;

/**
 * Applies configuration sent by the cluster to this node, and marks the node as locally modified
 * when its own configuration changes.
 */
public class SynchronizationAgent implements ConfigurationChangeListener {
    
    private final OrchestratorNode node; 
	
    public SynchronizationAgent(OrchestratorNode node) {
        this.node = node;
    }

    /**
     * Replies to a synchronization request with this node's synchronization set.
     * @param message
     * @throws ElementNotFoundException
     * @throws IOException
     * @throws SocketException
     */
    
    public void handleSynchronizationRequest(RequestSynchronizationMessage message)
            throws ElementNotFoundException, IOException, SocketException {
        // The reply carries this node's whole configuration model in synchronization-set form.
        message.sendReply(node, node.configurationModel().asSynchronizationSet());
    }

    /**
     * Lets the model run its own change handling, which is the path the service's
     * "synchronizeCluster" method takes.
     */
    public void synchronizeCluster() throws LSQLException, APConfException {
        node.configurationModel().handleConfigurationChange();
    }

    /**
     * This method is called when this node is ordered by the cluster to update its configuration
     * to the ObjectList carried by the specified message.
     * 
     * @param message message carrying the ObjectList to which this node's configuration should be modified
     * @throws XMLRepresentationException
     * @throws IOException
     * @throws MalformedHTTPMessageException
     * @throws LSQLException
     * @throws APConfException
     * @throws ElementNotFoundException
     * @throws InvalidTimingException
     * @throws SocketException
     * @throws AgentNotRunningException
     */
    
    public void synchronize (SynchronizationSetMessage message) throws XMLRepresentationException, IOException, 
                    MalformedHTTPMessageException, LSQLException, APConfException, ElementNotFoundException, 
                    InvalidTimingException, SocketException, AgentNotRunningException {

        // Read once, before the lock is taken.
        ObjectList received = message.currentObjects();

        /*
         * The model update is done in a single synchronized block.  The
         * patch() operation is done afterwards, outside of the block.
         */
        
        ConfigurationModel configurationModel = node.configurationModel();

        // debugWait, debugAcquire and debugRelease are empty hooks placed around the lock; they
        // have no effect.
        debugWait();
        
        // Holding the model's monitor keeps the update, the file write and the follow-up
        // notifications from interleaving with other code that locks the same model.
        synchronized (configurationModel) {
            
            // Stays true until the locally-modified flag has been cleared inside the try block. If
            // an earlier step throws, the finally block clears the flag instead, so it ends up
            // cleared exactly once either way. Failures after that point leave it alone, and the
            // exception still propagates.
            boolean clearPending = true;
            debugAcquire();
            
            try {
                
                // update the base model with the received objects
                configurationModel.updateFromObjectList(received);
                
                // write the updated model to the AP configuration file
                configurationModel.writeToAPConf();
                    
                // clear the lsql change flag 
                node.lsqlMessageReceiver().clearLocallyModified();   
                clearPending = false;
                
                // notify the RADIUS server and the channel planner of the new configuration
                configurationModel.notifyRadiusServer();
                configurationModel.notifyChannelPlanner();
                
                // Tell the membership agent to update its timers, etc, for the new configuration
                node.membershipAgent().configurationSynchronized();
                
                // Find out what, if anything, has been deleted from the model
                node.coordinationAgent().checkForDeletions();
                
                
            } finally {
                debugRelease();
                // Only reached with clearPending still true when the update, the file write or the
                // first clear threw.
                if (clearPending) {
                    node.lsqlMessageReceiver().clearLocallyModified(); 
                }
            }
        }
        
        // apply to the live configuration 
        // if patching the live configuration reports a change, distribute
        // the configuration
       
        if (configurationModel.patch()) {         
            // Distribution happens only when patching the live configuration reports a change.
            // Both calls run without the model lock held.
            configurationModel.distributeConfiguration(); 
        }

    }

    /*
     * Debug code
     */
    
    private void debug(String d, ObjectList dumpme) {
        dumpme.debugDump();
    }

    private void debugRelease() {
    }

    private void debugAcquire() {
    }

    private void debugWait() {
    }

    private void info(String s) {
        Log.info(s);
    }

    // ConfigurationChangeListener implementation
    
    public void handleConfigurationChange() throws XMLRepresentationException,
                    IOException, MalformedHTTPMessageException, LSQLException, APConfException {
        // A local configuration change sets the flag that synchronize() clears.
        node.lsqlMessageReceiver().setLocallyModifiedIfClustered();
    }

    /**
     * Object-level changes are forwarded unchanged to the node's object change processor.
     */
    public void handleObjectChange(ConfigObject obj) {
        node.objectChangeProcessor().handleObjectChange(obj);
    }
    
}
