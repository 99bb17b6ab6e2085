/*
 * Install registers the channel planner's instance manager with the given activator.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.Activator;

public class ChannelPlannerPackage {
	public final static void Install(Activator act) {
		act.addInstanceManager(new ChannelPlanner.InstanceManager());
	}
}
