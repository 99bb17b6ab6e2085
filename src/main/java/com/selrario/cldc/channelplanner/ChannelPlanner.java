package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.ExceptionRecord;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.san.AP;
import com.selrario.cldc.san.APSanGraph;
import com.selrario.cldc.san.GraphInitFailureException;
import com.selrario.cldc.san.SAN;
import com.selrario.cldc.san.SanComputationException;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;

public class ChannelPlanner extends Service implements Runnable {

	public static final String TYPE = "channel-planner";
	private final OrchestratorNode node;
	private volatile boolean running;

	public static final String DISABLED_MODE = "none";
	public static final String PLAN_ONLY_MODE = "plan";
	public static final String PLAN_AND_EXECUTE_MODE = "execute";
	
	private ChannelOptimizationPlan current_plan;
	private long last_plan_ts;
	private ChannelPlanRecord cpr;
	
	private int state;

	public ChannelPlanner(OrchestratorNode _node) {
		node = _node;
		current_plan = null;
		state = ChannelPlanExecutor.PREPLAN;
		node.configurationModel().setChannelPlanner(this);
	}

	private void debug(String msg) {
	}
	
	public void run() {

		last_plan_ts = 0;
		
		try {
			handleConfigChanged(node.configurationModel().getChannelPlannerConfig());
		}
		catch(Exception e) {
			Log.emergency("No/faulty channel plan configuration -- not running planner ..");
			return;
		}

		running = true;
		
		while(running) {
			// only run plan on the fabric master, once a planner configuration is known
			if(node.coordinationAgent().isServer() && null != cpr) {
				if((System.currentTimeMillis() - last_plan_ts >= cpr.getPlanInterval())
						|| 0 == last_plan_ts) {
					
					ChannelOptimizationPlan plan;
					try {
						// 1- get a plan, if allowed
						plan = generatePlan();
						current_plan = plan;
						
						if(null != plan) {
							// 2- update the state with the result
							state = plan.getState();
							
							// 3- if allowed, execute the plan
							if(!(plan instanceof DefaultChannelOptimizationPlan) && 
								cpr.getMode().equals(PLAN_AND_EXECUTE_MODE)) {
								state = (new ChannelPlanExecutor(cpr.getEnergyThreshold(), 
										cpr.getWLANThreshold(), node)).execute(plan);
								
								if(ChannelPlanExecutor.SUCCESS == state) {
									plan.display();
									last_plan_ts = System.currentTimeMillis();
								}
							}
						}
						else {
							state = ChannelPlanExecutor.FAIL_OTHER;
						}
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
			try {
				Thread.sleep(1*60*1000);
			}
			catch(Exception e) { }
		}
	}

	// generate a new channel optimization plan for the current master
	private ChannelOptimizationPlan generatePlan() {
		ChannelOptimizationPlan plan = null;
		WirelessNeighborhoodRecords rec = WirelessNeighborhoodRecords
				.getWirelessNeighborhoodRecords();

		/*
		 * we fail if there are not central neighborhood records available
		 */
		if (null == rec) {
			return null;
		}

		try {
			/*
			 * first check if channel planner is enabled at all
			 */
			if(cpr.getMode().equals(DISABLED_MODE)) {
				plan = defaultChannelPlan();
				plan.setState(ChannelPlanExecutor.NOT_RUNNING);
			}
			else {
				// build a graph model of the wireless neighborhood
				APSanGraph graph = new APSanGraph(rec.getAPs(), cpr.getLockedAPs(), cpr.getChannelBag());
				graph.init();
				rec.populateGraph(graph);
				
				// run the network on the graph
				SAN network = new SAN(0.97F, 10000, 100.0F, 0.001F, 1);
				float preenergy = graph.energy();
				network.run(graph);
				float postenergy = graph.energy();
	
				// enumerate the managed APs in the graph and return the change plan
				plan = new ChannelOptimizationPlan(preenergy, postenergy);
				for(int i=0;i<graph.size();i++) {
					AP ap = graph.getAP(i);
					if((graph.isManageable(ap) || graph.isLocked(ap))
							&& ap.getBand().equals(graph.currentBand())) {
						plan.addPlan(new Plan(ap.getIPAddress(), ap
								.getMACAddress(), ap.getBand(), ap.getWlanName(),
								ap.getInitialChannel(), ap.getChannel(), ap.load(), graph.isLocked(ap)));
					}
				}
				
				// set state to OK/analyzed if nothing bad happens
				plan.setState(ChannelPlanExecutor.SUCCESS);
			}
		} catch (GraphInitFailureException gfe) {
			plan = defaultChannelPlan();
			plan.setState(ChannelPlanExecutor.FAIL_ALL_APS_LOCKED);
		} catch (SanComputationException sce) {
			plan = defaultChannelPlan();
			plan.setState(ChannelPlanExecutor.FAIL_OTHER);
		} catch (Exception e) {
			plan = defaultChannelPlan();
			plan.setState(ChannelPlanExecutor.FAIL_OTHER);
		}

		return plan;
	}
	
	private DefaultChannelOptimizationPlan defaultChannelPlan() {
		/*
		 * create a default plan for the record 
		 * from all charted LWAPs
		 */
		DefaultChannelOptimizationPlan ccop = new DefaultChannelOptimizationPlan(0, 0);
		WirelessNeighborhoodRecords rec = WirelessNeighborhoodRecords.getWirelessNeighborhoodRecords();

		/*
		 * we fail if there are not central neighborhood records available
		 */
		if (null == rec) {
			return ccop;
		}
		
		AP aps[] = rec.getAPs();
		for(int i=0;i<aps.length;i++) {
			AP ap = aps[i];
			if(null != ap.getIPAddress() && ap.getBand().equals(cpr.currentBand())) {
				ccop.addPlan(new Plan(ap.getIPAddress(), ap
						.getMACAddress(), ap.getBand(), ap.getWlanName(),
						ap.getInitialChannel(), ap.getInitialChannel(), 0, 
						(cpr.getLockedAPs().contains(ap.getIPAddress()))));
			}
		}		
				
		return ccop;
	}

	public void stop() {
		running = false;
	}

	public void handleConfigChanged(ConfigObject co) throws XMLRepresentationException {
		if (null == co) {
			return;
		}
		cpr = new ChannelPlanRecord(co.asXMLDocument().getBytes());
		
		// if we are in static mode, add field for radio "static-channel"
		if(cpr.getMode().equals(DISABLED_MODE))
			node.schema().addSharedField("radio", "static-channel");
		else
			node.schema().removeSharedField("radio", "static-channel");
	}

	/**
	 * entry point for RPC calls.
	 */
	protected boolean doMethod(String name, InvocationMessage msg,
			InvocationResult res) throws Exception {

		/*
		 * if we are a non-master node and a query is targeted at us, redirect
		 * it to our master.
		 */
		if (!node.coordinationAgent().isServer()) {
			return node.activator().invokeServerMethod(name, msg, res);
		}
		return doLocalMethod(name, msg, res);
	}

	protected boolean doLocalMethod(String methodname, InvocationMessage msg,
			InvocationResult res) throws Exception {
		
		// handle the case where our CPR has not yet been initialized
		if(null == cpr) {
			handleConfigChanged(
					node.configurationModel().getChannelPlannerConfig());
			
			if(null == cpr) {
				res.add(
						new ExceptionRecord(new Exception("No channel plan configuration - aborting")));
				return true;
			}
		}
		
		// note that we only do local methods when we are the master, we can
		// assume that all of our data (beyond host driven data such as IP, MAC)
		// are laid out in memory and just packaged based on the method called.
		if (methodname.equals("current_plan")) {
			long lpt = last_plan_ts;
			if( lpt == 0) {
				lpt = -1;
			}
			else {
				lpt = (System.currentTimeMillis() - last_plan_ts);
			}
			
			cpr.field("time", "" + lpt);
			cpr.field("interference_ratio", "" + getInterferenceRatio());
			cpr.field("msg", "" + state);
			res.add(cpr);

			// prepare and send a set of AP channel plan records
			if(null != current_plan) {
				Enumeration pe = current_plan.getPlans().elements();
				while (pe.hasMoreElements()) {
					Plan cp = (Plan) pe.nextElement();
					APChannelPlanRecord ap = new APChannelPlanRecord();
					ap.field("ip", cp.getIp());
					ap.field("band", cp.getBand());
					ap.field("prev_channel", ("" + cp.getOldchannel()));
					ap.field("plan_channel", ("" + cp.getNewchannel()));
					ap.field("cur_channel", ("" + cp.getCurChannel(node)));
					ap.field("locked", (cpr.isLocked(cp.getIp()))?
							"true" : "false");
					res.add(ap);
				}
			}
		} else if (methodname.equals("execute")) {
			if(null == current_plan) {
				res.add(new ExceptionRecord(new Exception("No channel plan yet - aborting")));
				return true;
			}
			(new ChannelPlanExecutor(cpr.getEnergyThreshold(), 
					cpr.getWLANThreshold(), node)).forcedExecute(current_plan);
		} else if (methodname.equals("update")) {
			String new_cpr = msg.stringField("channel_plan_record");
			if(null != new_cpr) {
				cpr.updateRecord(new XMLRecord(new_cpr.getBytes()));
				cpr.saveState(node);
			}
			else {
				res.add(new ExceptionRecord(new Exception(
						"bad ChannelPlan update - cpr")));
			}
		} else if (methodname.equals("neighborhood")) {
			WirelessNeighborhoodRecords.getWirelessNeighborhoodRecords();
			return false;
		}
		else if(methodname.equals("start")) {
			cpr.setMode(PLAN_AND_EXECUTE_MODE);
			cpr.saveState(node);
			state = ChannelPlanExecutor.PREPLAN;
		}
		else if(methodname.equals("stop")) {
			cpr.setMode(DISABLED_MODE);
			cpr.saveState(node);
			state = ChannelPlanExecutor.NOT_RUNNING;
			last_plan_ts = 0;
		}
		else {
			return false;
		}
		
		return true;
	}

	private int getInterferenceRatio() {

		if(null == current_plan) 
			return 100;
		
		if(current_plan.preenergy == 0) 
			return 100;
		
		return (int) (100 * (current_plan.postenergy / current_plan.preenergy));
	}

	static class InstanceManager extends ServiceInstanceManager {

		protected String typeName() {
			return TYPE;
		}

		public Service getInstance(String instanceName, OrchestratorNode node,
				Activator act) throws Exception {
			ChannelPlanner ret = new ChannelPlanner(node);
			act.addService(instanceName, ret);
			(new Thread(ret)).start();
			return ret;
		}
	}
}
