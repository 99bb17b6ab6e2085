package com.selrario.cldc.Activation;

import com.selrario.cldc.orchestrator.OrchestratorNode;

/**
 * Builds the services of one type name for the activator.
 */
public abstract class ServiceInstanceManager {

    public ServiceInstanceManager() {
    }

    protected abstract String typeName();

    public abstract Service getInstance(String name, OrchestratorNode node,
            Activator activator) throws Exception;
}
