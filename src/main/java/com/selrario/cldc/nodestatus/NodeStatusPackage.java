/*
 * Registers the node status monitor's instance manager with an activator, so the activator can
 * create and expose the monitor service.
 */
package com.selrario.cldc.nodestatus;

import com.selrario.cldc.Activation.Activator;

public class
NodeStatusPackage {
    public static final void
    Install(Activator activator) {
        // Every manager hands out the same static monitor, whatever node it is given.
        activator.addInstanceManager(new NodeStatusMonitor.InstanceManager());
    }
}
