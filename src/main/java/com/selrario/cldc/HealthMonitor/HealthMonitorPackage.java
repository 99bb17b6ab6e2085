/*
 * Registers the system health monitor's instance manager with the given activator when the package
 * is installed.
 */
package com.selrario.cldc.HealthMonitor;

import com.selrario.cldc.Activation.Activator;

public class HealthMonitorPackage {

    public static final void  Install( Activator activator ) {
        
        activator.addInstanceManager( new SystemHealthMonitor.InstanceManager() );
        
    }

}
