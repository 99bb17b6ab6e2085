/*
 * A marker subclass whose plans the planner's loop never executes automatically.
 */
package com.selrario.cldc.channelplanner;

class DefaultChannelOptimizationPlan extends ChannelOptimizationPlan {

	public DefaultChannelOptimizationPlan(float preenergy, float postenergy) {
		super(preenergy, postenergy);
	}
	

}
