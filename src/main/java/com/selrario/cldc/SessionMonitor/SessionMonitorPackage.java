package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.Activation.Activator;

/**
 * Class: SessionMonitorPackage
 * <p/>
 * Registers the session monitor instance managers with the activator.
 */
public class SessionMonitorPackage {
	/**
	 * Installs both managers so the activator can create either service by its type name.
	 */
	public static final void Install(Activator activator) {
		activator.addInstanceManager(new GlobalSessionMonitor.InstanceManager());
		activator.addInstanceManager(new LocalSessionMonitorImpl.InstanceManager());
	}
}
