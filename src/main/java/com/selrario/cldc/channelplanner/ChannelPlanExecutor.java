/*
 * Applies a ChannelOptimizationPlan by asking each planned AP, addressed by its IP, to set a named
 * WLAN to its new channel through a remote LocalWirelessNeighborhoodMonitor.setWANChannel call.
 * execute applies the plans only when the energy after optimization falls far enough below the
 * energy before it; forcedExecute skips that check.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.clustermembership.ClusterMember;
import com.selrario.cldc.clustermembership.InvocationFailureException;
import com.selrario.cldc.clustermembership.ManualClusterMember;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class ChannelPlanExecutor
{

	Activator activator;
	public static final String WLAN_NAME       = "wlan_name";
	public static final String CHANNEL_NUMBER = "channel_number";
	
	
	
	
	
	private int wlan_threshold;
	private int energy_threshold;
	
	/**
	 * meetsConstraints returns only SUCCESS or FAIL_EFFICIENCY.
	 */
	public static final int NOT_RUNNING 					= -1;
	public static final int PREPLAN							= 0;
	public static final int SUCCESS							= 1;
	public static final int FAIL_EFFICIENCY 	= 2;
	public static final int FAIL_LOAD         	= 3;
	public static final int FAIL_ALL_APS_LOCKED = 4;
	public static final int FAIL_OTHER = 5;
	
	public ChannelPlanExecutor(int energy_threshold,int wlan_threshold,OrchestratorNode on)
	{
		this.activator = on.activator();
		this.energy_threshold = energy_threshold;
		this.wlan_threshold = wlan_threshold;
	}
	
	public int execute(ChannelOptimizationPlan p)
	{
		int state = meetsConstraints(p);
		
		// When the constraint fails, nothing is sent and the failure code goes back to the caller.
		if (SUCCESS == state)
		{
			Enumeration e = p.getPlans().elements();
			while(e.hasMoreElements())
			{
				execute((Plan) e.nextElement());
			}	
		}
		
		return state;
	}
	
	
	/**
	 * Force an execution without checking the energy threshold.
	 * @param p
	 */
	public void forcedExecute(ChannelOptimizationPlan p)
	{
		Enumeration e = p.getPlans().elements();
		while(e.hasMoreElements())
		{
			execute((Plan) e.nextElement());
		}	
	}
	
	private void execute(Plan p)
	{
		ClusterMember broadcastmember = new ManualClusterMember(p.getIp());
		
		Hashtable params = new Hashtable();
		params.put(WLAN_NAME,p.getWlanName());
		params.put(CHANNEL_NUMBER,"" + p.getNewchannel());
		try
		{
			broadcastmember.InvokeMethod("LocalWirelessNeighborhoodMonitor","setWANChannel",params);
		}
		catch(InvocationFailureException e)
		{
			Log.debug("ChannelPlanExecutor: invocation failed: " + e.toString());
		}
		
	}
	
	private int meetsConstraints(ChannelOptimizationPlan p)
	{
	// energy_threshold is a percentage of preenergy: with preenergy 1000 and a threshold of 50,
	// postenergy must be below 500, and exactly 500 fails.
	if (p.postenergy < ((p.preenergy * energy_threshold) / 100) )
	{
		return SUCCESS;
	}
	else
	{
		return FAIL_EFFICIENCY;
	}
	}
}
