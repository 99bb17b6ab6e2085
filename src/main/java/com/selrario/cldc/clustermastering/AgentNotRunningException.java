/*
 * Checked exception that getMaster throws once the agent is deactivated.
 */
package com.selrario.cldc.clustermastering;

public class AgentNotRunningException extends Exception {

    public AgentNotRunningException() {}
    
    public AgentNotRunningException(String s) {
        super(s);
    }
}
