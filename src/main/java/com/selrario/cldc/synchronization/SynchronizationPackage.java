/*
 * Registers the synchronization service's instance manager with an activator when the package is
 * installed.
 */
package com.selrario.cldc.synchronization;

import com.selrario.cldc.Activation.Activator;

public class SynchronizationPackage {

    public static final void Install(Activator activator) {
		activator.addInstanceManager(new SynchronizationService.InstanceManager());
	}

}
