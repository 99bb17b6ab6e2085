package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.Activator;

/**
 * Special class used for performing startup of the modules
 * in this package.
 */
public class WirelessNeighborhoodMonitorPackage
{
	/**
	 * Install the subsystems visible in this package within the module framework.
	 * 
	 * @param activator	Instance of framework activator
	 */
	public static final void Install(Activator	activator)
	{
		// Registers the LocalWirelessNeighborhoodMonitorImpl instance manager; this is the only
		// thing the package installs.
		activator.addInstanceManager(new LocalWirelessNeighborhoodMonitorImpl.InstanceManager());
	}
}
