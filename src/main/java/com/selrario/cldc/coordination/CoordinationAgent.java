/*
 * Runs a thread that keeps this node attached to a cluster. While active, it asks the cluster
 * master agent for the master, becomes the coordinating server if the master is local or a client
 * of the remote master otherwise, and runs that coordinator until it returns or fails. After each
 * pass it calls clearLocallyModified on the LSQL message receiver, drops the coordinator,
 * invalidates the master and seeks again. deactivate and activate switch seeking off and on, and
 * waitForStop ends the thread and joins it. Other threads read the shared coordinator field to
 * forward broadcasts, probe responses and deletion checks to the current coordinator.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.ClusterMaster;
import com.selrario.cldc.clustermastering.ClusterMasterAgent;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.BadMessageException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.ControlledThread;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.ThreadCounter;

import java.io.IOException;

public class CoordinationAgent extends Thread implements ControlledThread {
	 
	/**
	 * 10 * 1000 = 10000 ms between lookups in findCoordinator; because pause waits on this
	 * object's monitor, activate's notifyAll can end the wait early.
	 */
	private final int COORDINATOR_RETRY_DELAY = 10 * 1000;
	private Coordinator coordinator; 

	/**
	 * Param running indicates whether the agent is running 
	 */
	private boolean running = true;

	/**
	 *  Whether or not this agent will cluster.
	 */
	private boolean active = true;
	
	private final OrchestratorNode node;
	/**
	 * Set true only by createClient and cleared with coordinator in run's finally block, so it is
	 * true only while a client coordinator is current.
	 */
	private boolean isClient = false;

	public CoordinationAgent(OrchestratorNode node) {
		this.node = node;
		ThreadCounter.register(this);
	}

	public void finalize() {
	    ThreadCounter.deregister(this);
	}

	public void run() {
	    try {
		// Read once when the thread starts: if the configuration says the node is not clusterable,
		// the inner loop is skipped and the thread waits for activate.
		active = node.configurationModel().getOrchestratorConfig().clusterable();

		while(running) {
		    while (active) {
			node.nodeStatusRecord().setClusterStatus("seeking cluster...");
			try {

			    findCoordinator();

			    coordinator.coordinate();

			} catch (IOException ex) {
			    error(ex);
			} catch (XMLRepresentationException ex) {
			    error(ex);
			} catch (MalformedHTTPMessageException ex) {
			    error(ex);
			} catch (LSQLException ex) {
			    node.handleLSQLException(ex);
			} catch (APConfException ex) {
			    error(ex);
			} catch (BadMessageException ex) {
			    error(ex);
			} catch (InvalidTimingException ex) {
			    error(ex);
			} catch (CoordinatorLostException ex) {
			    error(ex);
			} catch (SocketException ex) {
			    error(ex);
			} catch (Exception ex) {
  			    ex.printStackTrace();
			} finally {
			    try {
				node.lsqlMessageReceiver().clearLocallyModified();
			    } catch (LSQLException ex) {
				error(ex);
			    } catch (APConfException ex) {
				error(ex);
			    }			    
			    
			    // Reset under this object's lock, the same lock that createServer, createClient
			    // and stopCoordinator hold.
			    synchronized(this) {
				isClient = false;
				coordinator = null;
			    }

			    try {
				masterAgent().invalidateMaster();
			    } catch (ElementNotFoundException ex) {
				error(ex);
			    } catch (SocketException ex) {
				error(ex);
			    }

			}
		    }

		    node.nodeStatusRecord().setClusterStatus("disconnected from cluster");
		    // If waitForStop has not cleared running, wake any thread waiting on this monitor,
		    // then block until activate or waitForStop.
		    if (running) {
			synchronized (this) {
			    notifyAll();
			    awaitReactivation();
			}
		    }
		}
	    } catch (RuntimeException ex) {
			// Anything escaping both loops ends the thread; exceptions other than these two kinds
			// are dropped without logging.
			emergency(ex);
	    } catch (ElementNotFoundException ex) {
	    		emergency(ex);		
	    } catch (Exception ex) {
	    		// pass
	    }
	}

	private synchronized void awaitReactivation() {
	    // Polls every second as well as waking on activate's notifyAll, because waitForStop clears
	    // running without notifying and is seen within about a second.
	    while (!active && running) {
			try {
			    wait(1000);
			} catch (InterruptedException ex) {
			    error(ex);
			}
	    }
	}

	private ClusterMasterAgent masterAgent() {
		return node.clusterMasterAgent();
	}

	private void emergency(Exception ex) {
    	    Log.emergency("CoordinationAgent", ex);
	}    
	
	/**
	 * Here the agent decides whether this instance is able to take over serving
	 * the cluster (local) or whether a remote instance needs to be contacted as
	 * client.
	 * 
	 * Assignments can happen by invoking createServer() and createClient() 
	 * methods. 
	 */
	private void findCoordinator() throws ElementNotFoundException, AgentNotRunningException {
	    // Retries until a coordinator exists or the agent is deactivated. The 10 s pause also runs
	    // after a successful creation, so coordinate starts at least 10 s later.
	    while (null == coordinator) {
			// When inactive, AgentNotRunningException propagates out of findCoordinator into run,
			// whose finally block resets state, and the inner loop stops because active is false.
			checkActive();
			try {
			    ClusterMaster master = masterAgent().getMaster();

			    // A local master makes this node the coordinating server; otherwise it becomes a
			    // client of the remote master.
			    if (master.isLocal()) {
			    	createServer();
			    } else {
			    	createClient(master);
			    }
			} catch (SocketException ex) {
			    error(ex);
			    try {
					masterAgent().invalidateMaster();
			    } catch (SocketException ex2) {
			    	// ignored
			    }
			} catch (InvalidTimingException ex) {
			    error(ex);
			}

			pause(COORDINATOR_RETRY_DELAY);
	    }
	}

	private synchronized void createServer() throws SocketException, AgentNotRunningException {
	    checkActive();
	    isClient = false;
	    coordinator = new CoordinatorServer(node);
	}

	private synchronized void createClient(ClusterMaster m) throws SocketException, AgentNotRunningException {
	    checkActive();
	    coordinator = new CoordinatorClient(node, m); 
	    isClient = true; // only once connected: a failed connect must leave the node in elections
	}
	
	/**
	 * Ends seeking once deactivate or waitForStop has run. Checked under this lock where a
	 * coordinator is made, so deactivate either stops it or finds none made.
	 */
	private synchronized void checkActive() throws AgentNotRunningException {
	    if (!active) {
	    	throw new AgentNotRunningException("coordination agent deactivated while seeking a coordinator");
	    }
	}

	private synchronized void pause(int millis) {
	    try {
	    	wait(millis);
	    } catch (InterruptedException ex) {
	    	error(ex);
	    }
	}

	/**
	 * Also reached from deactivate under the same lock; with no coordinator it does nothing.
	 */
	public synchronized void stopCoordinator() {
	    if (null != coordinator) {
	    	coordinator.stopCoordinating();
	    }
	}


	private void info(String string) {
	    Log.info("CoordinationAgent", string);
	}
    
	private void error(Exception ex) {
	    Log.error("CoordinationAgent", ex);
	}

	public void waitForStop() {
	    // Cleared first so that awaitReactivation and the outer loop end once deactivate has
	    // stopped the coordinator.
	    running = false;

	    // stop the coordinator so the run loop can exit
	    deactivate();

	    try {
	    	joinIfNotCurrentThread(this);
	    } catch (InterruptedException ex) {
	    	error(ex);
	    }
	}


	public synchronized void activate() {
		active = true;
	    notifyAll();
	}


	public synchronized void deactivate() {
	    active = false;
	    stopCoordinator();
	}

	/**
	 * Skips the join when called from the agent's own thread, since a thread joining itself would
	 * block forever.
	 */
	private void joinIfNotCurrentThread(Thread thread) throws InterruptedException {
	    if (!Thread.currentThread().equals(thread)) {
			info("thread is not the current thread, so joining");
			thread.join();
	    } else {
			info("thread to join is the same as the current thread, so not joining");
	    }
	}

	public void broadcast(Message msg) throws XMLRepresentationException,
						  IOException,
						  MalformedHTTPMessageException,
						  LSQLException,
						  APConfException,
						  SocketException {
	    // The field is read once so that the null check and the call use the same coordinator,
	    // even if run clears the field in between.
	    Coordinator c = coordinator;
	    if (null != c) {
	    	c.broadcast(msg);
	    }
	}

	private void debug(String s) {
	    Log.debug("CoordinationAgent", s);
	}

	/**
	 * Returns false when no coordinator is current, as between passes or while seeking.
	 */
	public synchronized boolean isServer() {
	    if (null == coordinator) {
	    	return false;
	    }
	    
	    return coordinator.isServer();
	}


	public synchronized boolean isActive() {
	    if (null != coordinator) {
	    	return coordinator.isActive();
	    } else {
	    	return false;
	    }
	}


	public void handleProbeResponse(ProbeResponseMessage msg) {
	    Coordinator c = coordinator;
	    if (null != c) {
	    	c.handleProbeResponse(msg);
	    }
	}


	public void checkForDeletions() {
	    Coordinator c = coordinator;
	    if (null != c) {
	    	c.checkForDeletions();
	    }
	}


	public boolean isClient() {
	    return isClient;
	}


	/**
	 * Stops the current coordinator without deactivating; once coordinate returns, run resets
	 * state and, while still active, seeks a coordinator again.
	 */
	public void masterChanged() {
	    Coordinator c = coordinator;
	    if (null != c) {
	    	c.stopCoordinating();
	    }
	}
}
