/*
 * Holds the interference energy before and after a proposed optimization, a list of Plan changes
 * and an int state; display logs them all. ChannelPlanExecutor reads preenergy and postenergy
 * directly, with package access, to decide whether the plans are applied.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.util.Log;

import java.util.Vector;

public class ChannelOptimizationPlan
{
	float preenergy;
	float postenergy;
	private Vector plans;
	private int state;
	
	public ChannelOptimizationPlan(float pre,float post)
	{
		preenergy = pre;
		postenergy = post;
		plans = new Vector();
	}
	
	public void addPlan(Plan p)
	{
		plans.addElement(p);
	}
	
	public Vector getPlans()
	{
		return plans;
	}
	
	public void display()
	{
		Log.debug("Plan: Interference before optimization = " + (long) preenergy + "; after optimization " + (long) postenergy);
		for(int i = 0; i < plans.size(); i++)
		{
			Plan p = (Plan) plans.elementAt(i);
			String message = "suggest changing ";
			// A plan whose new channel equals its old one is reported as leaving that AP where it
			// is.
			if (p.getOldchannel() == p.getNewchannel()) 
			{
				message = "suggest leaving ";
			}
			Log.debug("Plan: " + message + p.getIp() + "/" + p.getMac() + "/" + p.getWlanName() +" to channel " + p.getNewchannel() + "[load = " + p.getChannelload() + "]");
		}
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	
	}
}
