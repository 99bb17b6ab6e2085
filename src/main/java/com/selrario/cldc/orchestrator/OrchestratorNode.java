package com.selrario.cldc.orchestrator;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.ActivatorException;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceException;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.HealthMonitor.HealthMonitorPackage;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLClient;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.LSQL.LSQLMessageReceiver;
import com.selrario.cldc.SessionMonitor.AssociationModel;
import com.selrario.cldc.SessionMonitor.SessionMonitorPackage;
import com.selrario.cldc.channelplanner.ChannelPlannerPackage;
import com.selrario.cldc.channelplanner.WirelessNeighborhoodModel;
import com.selrario.cldc.channelplanner.WirelessNeighborhoodMonitorPackage;
import com.selrario.cldc.clustermastering.ClusterMasterAgent;
import com.selrario.cldc.clustermastering.ClusterMasterAgent2;
import com.selrario.cldc.clustermastering.MasterCriteria;
import com.selrario.cldc.clustermembership.MembershipAgent;
import com.selrario.cldc.coordination.CoordinationAgent;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.ConfigurationModel;
import com.selrario.cldc.deviceconfiguration.DebugConfig;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.deviceconfiguration.ObjectChangeProcessor;
import com.selrario.cldc.deviceconfiguration.OrchestratorConfig;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.deviceconfiguration.SystemConfig;
import com.selrario.cldc.discovery.DiscoveryEngine;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.MessageReceiver;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.nodestatus.NodeStatusMonitor;
import com.selrario.cldc.nodestatus.NodeStatusPackage;
import com.selrario.cldc.nodestatus.NodeStatusRecord;
import com.selrario.cldc.radius.Proxy;
import com.selrario.cldc.radius.RadiusServer;
import com.selrario.cldc.radius.WirelessUserPackage;
import com.selrario.cldc.radius.session.AuthenticationHistory;
import com.selrario.cldc.ssl.InvalidCertificateException;
import com.selrario.cldc.ssl.InvalidPrivateKeyException;
import com.selrario.cldc.ssl.SSLSessionContext;
import com.selrario.cldc.synchronization.SynchronizationAgent;
import com.selrario.cldc.synchronization.SynchronizationPackage;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.SyslogMessage;
import com.selrario.cldc.util.SyslogSender;

import java.io.IOException;

/**
    this class manages a CLO node.  creating it sets up all the node's
    datastructures and agents; start() begins normal operation.
*/
public class OrchestratorNode {
	
	/** x509 certificate location. */
	private static final String CERTIFICATE_FILE = "/etc/cacert.pem";
	
	/** private key location */
	private static final String PRIVATE_KEY_FILE = "/etc/key.pem";

	/**
		port used for coordination messages
	**/
	public static final int COORDINATION_PORT = 39851;

	/** port used for discovery messages. */
	private static final int DISCOVERY_PORT = 39851 ;

	/**
	 * threshold at which we switch to client coordination mode
	 */
	private static final int MEMBERSHIP_SIZE_LIMIT = 12;

    /** running state */
    private static final int STATUS_RUNNING = 0;

    /** stop state */
    public static final int STATUS_RESTART = 1;

	/** our admin interface interface. */
	private final AdminInterface     adminInterface;

	/** the service activator */
	private final Activator          activator;
	
	/** The Radius engine that is used to process incoming Radius packets */
	private final Proxy proxy;

	/** an engine to locate and join fellow access points */
	private final DiscoveryEngine    discoveryEngine;

	/** An agent which manages leader-related tasks */
	private final ClusterMasterAgent clusterMasterAgent;
	
	/** An agent which takes messages off the UDP message queue and processes them. */
	private final MessageReceiver messageReceiver;

	/** An agent which takes TCP messages directed to us and processes them. */
	private final LSQLMessageReceiver lsqlReceiver;
	
	/** An agent which handles most cluster-relative tasks. */
	private final MembershipAgent membershipAgent;
	
	/** An agent which manages cluster-wide configuration synchronization. */
	private final CoordinationAgent coordinationAgent;
	
	/** The SSL context used for TCP communication with other devices */
	private final SSLSessionContext sslSessionContext;
	
	/** An agent which manages node synchronization. */
	private final SynchronizationAgent synchronizationAgent;
	
	/** The schema of the config file. */
	private final Schema schema;

    /** client side LSQL interface, invokes LSQL transactions on the local database. */
    private final LSQLClient lsqlClient;

    /** the model of our device */
    private final ConfigurationModel configModel;
    
	/** Our critera for determining cluster mastership */
	private final MasterCriteria masterCriteria;

    /** our node status record for this node */
    private final NodeStatusRecord nodeStatusRecord;
    
    /** service responsible for node object change processing */
    private final ObjectChangeProcessor objectChangeProcessor;

    /**
     * Written only under statusLock. join and exitStatus read it.
     */
    private int status = STATUS_RUNNING;
    /**
     * new Boolean gives a private object distinct from Boolean.TRUE, so no other code can share
     * this monitor.
     */
    private Boolean statusLock = new Boolean(true);

	/**
	 * constructor performing all node setup. at the end the object cross-references 
	 * are set up; the node is started by start().
	 */
    public OrchestratorNode() throws 
            LSQLException, 
            IOException, InvalidCertificateException, InvalidPrivateKeyException {

		Log.notice("creating node");

		/*
		 * (1) set up the admin interface.  this allows the IP address and 
		 * MAC address to be determined.
		 */

        adminInterface = new AdminInterface("br0");
		// Blocks until the admin interface has an IP address. The syslog hostname is set before
		// later log calls use it.
		SyslogMessage.setHostname(adminInterface.ipAddress());

		Log.notice("creating new orchestrator node with address: " +
				adminInterface.ipAddress() +
				totalMemory() );

        //create SSL tracking context
        sslSessionContext = new SSLSessionContext(SSLSessionContext.MODE_PEER, CERTIFICATE_FILE, PRIVATE_KEY_FILE);

		debug("created event manager");

		/*
		 * (2)  create the service activator.
		 */
		activator = new Activator(this);

		debug("created activator");

		//NodeStatusPackage Install
		nodeStatusRecord = NodeStatusMonitor.record(this);
		// The record is fetched before the package is installed. It is the static record the
		// monitor updates, so both refer to the same object.
		NodeStatusPackage.Install(activator);        
		ChannelPlannerPackage.Install(activator);
		WirelessNeighborhoodMonitorPackage.Install(activator);
		SessionMonitorPackage.Install(activator);
		HealthMonitorPackage.Install(activator);
		WirelessUserPackage.Install(activator);
		SynchronizationPackage.Install(activator);
		
		// Each agent below receives this while the constructor is still running. Only fields
		// assigned earlier are set when it is built: the membership agent sees masterCriteria and
		// configModel, but lsqlClient and coordinationAgent are still null.
		masterCriteria = new MasterCriteria(this);
		
		schema = new Schema();

        configModel = new ConfigurationModel(this);

        objectChangeProcessor = new ObjectChangeProcessor(this);

		discoveryEngine = new DiscoveryEngine(this);

		messageReceiver = new MessageReceiver  (this);

		clusterMasterAgent = new ClusterMasterAgent2(this);

		membershipAgent = new MembershipAgent (this);
		
		/* init the lsql client */
		lsqlClient = new LSQLClient(schema);
		
		coordinationAgent = new CoordinationAgent(this);

		synchronizationAgent = new SynchronizationAgent(this);

		// Built after configModel and given it directly.
		lsqlReceiver = new LSQLMessageReceiver(this, configModel);
		
		// 1812 is the standard RADIUS authentication port.
		proxy = new Proxy(1812, false, configModel);

		Log.notice("node created " + totalMemory());	  	
  	}

	public RadiusServer getRadiusServer() {
		return proxy.getServer();
	}

	public ObjectChangeProcessor objectChangeProcessor() {
		return objectChangeProcessor;
	}

	public NodeStatusRecord nodeStatusRecord() {
		return nodeStatusRecord;
	}

  	/**
  	 * get our device model from the config and tell the message templates about the model
  	 */
  	private void setupModelNumber() {

        try {
            SystemConfig host = configModel.getHostConfig();
            // When the model is undefined, Message keeps its own default model number.
            if ( host.model() != ConfigObject.UNDEFINED_FIELD ) {
                Message.setModelNumber(host.model());
                Log.info("model number of device is: " + host.model() );
            } else {
                Log.info("model number in host object is: " + host.model() + " so not setting");
            }
        } catch (ElementNotFoundException ex) {
			Log.debug("device model number not set in config - using default");
		}
    }

    /* set up remote logging and the log level from the config */
    private void setupDebug()  throws ElementNotFoundException {
            DebugConfig osd = configModel.getDebugConfig();
            // Remote logging is turned on only when a log host is configured. The filter level is
            // always applied.
            if ( osd.logHost() != ConfigObject.UNDEFINED_FIELD ) {
                SyslogSender.setServer(osd.logHost());
                Log.setRemote();
            }
            Log.setFilterLevel(osd.level());
    }

	/** shortcut routine - describes the total memory for log output */
	private String totalMemory() {
		return " total memory is: " + Runtime.getRuntime().totalMemory() + " bytes.";
	}
  	
    /* shortcut debug log method */	
    private void debug(String s) {
		Log.debug("OrchestratorNode",s);
	}

    
	public
    Activator activator() {
		return activator;
	}

    public String
	getNodeId() {
        // The node id is the admin interface MAC, read once at construction.
        String result = adminInterface().macAddress();
    	debug("returning node id: " + result);
    	return result;
	}
	
	/**
	 * broadcast a message on the admin interface
	 * @param message the message to broadcast
	 * @exception SocketException an error was encountered during the broadcast 
	 */
	public void
    broadcastMessage(Message message)
    throws SocketException {
        // getBytes() encodes with the platform default charset.
        byte[] data = message.asXMLStringBufferDocument().toString().getBytes();
    	// DISCOVERY_PORT has the same value as COORDINATION_PORT (39851), so discovery and
    	// coordination use one port.
    	adminInterface().broadcast(data,DISCOVERY_PORT);
    	Log.info("broadcast message: " + message);
	}
	
	/**
	 * provider of admin interface  this has all the details about the admin 
	 * interface including the ip and mac address
	 * @return {@link AdminInterface AdminInterface} the descriptor for 
	 * the admin interface
	 */
	public AdminInterface adminInterface() {
		return adminInterface;
	}

	/**
		if the config was restored, make this node become master, then clear the
		restored flag.
	**/
    private final void setupPrecedence() {
        try {
            // The become-master request is set only for a restored config. The flag is cleared
            // whenever the check does not throw; an exception leaves it set.
            if (configModel.getOrchestratorConfig().configRestored() ) {
                masterCriteria.setBecomeMaster();
            }
            lsqlReceiver.clearConfigRestored();
        } catch (ElementNotFoundException ex) {
            Log.error(ex);
        } catch (LSQLException ex) {
            Log.error(ex);
        } catch (APConfException ex) {
            Log.error(ex);
        }
    }

	/**
		start communication with peers, spawn the long running
		threads and services and begin normal operation.
	**/
    public void
	start() 
	throws  SocketException, LSQLException, 
            XMLRepresentationException, IOException, 
            MalformedHTTPMessageException, ServiceException {

        Log.notice("starting node");
        // Must precede setupPrecedence and setupDebug, which read orchestrator and debug config
        // from the populated model.
        configModel.populate();
        setupPrecedence();

		/* load the channel planner service */
		service("channel-planner");
        
		/* set up logging from the config, then try to set the global device 
            model number property; if it's not there there's no reason to blow up
         */
        try {
            // A missing debug config is logged and start continues with the current logging
            // settings.
            setupDebug();
        } catch (ElementNotFoundException ex) {
            Log.error(ex);
        }
       setupModelNumber();
       
       /** Start our Radius server. */
       debug("About to start Proxy server");
       // The proxy runs on its own thread, so start() is not blocked by it.
       new Thread(proxy).start();

      /* get the message queue thread going UDP messages */
        messageReceiver.start();

		/* set the coordination thread going and get state set so we can listen */
		coordinationAgent.start();

        /* get the receiver going - TCP messages */
        lsqlReceiver.start();

		/* start the service activator, this is crucial to the operation of the node as the
		   activator is what handles all of the subservice.
		*/
		activator.start();

		// The activator starts last, after the UDP receiver, coordination and the LSQL receiver
		// are running.
		Log.notice("node started");
    }
	
	/**
	 *stops receiving, lsql receive, coordination, activator and proxy
	 */
	private void stopThreads() { 
		info("waiting for lsqlReceiver to stop");
		lsqlReceiver.waitForStop();

		info("waiting for messageReceiver to stop");
		messageReceiver.waitForStop();
		
		info("waiting for coordinationAgent to stop");
		coordinationAgent.waitForStop();
		
		try { 
			info("waiting for activator to stop");
			activator.waitForStop();
        } catch (ActivatorException e) {
			// The exception is only logged, so the proxy wait still happens.
			Log.error(e);
		}

        info("waiting for proxy to stop");
        proxy.waitForStop();

	}
	
    private void info(String m) {
        Log.info("OrchestratorNode",m);
    }
    
	public Service service(String name) 
	throws ServiceException {
		return activator.service(name);
	}
	
	/**
	 * finds and returns the membership agent
	 * @return {@link MembershipAgent MembershipAgent} the membership agent 
	 */
	public MembershipAgent membershipAgent() {
		return membershipAgent;
	}
	/** 
	 * builds an association model for a placeholder radio
	 */
	public AssociationModel
	associations() {
		// Each call builds a new model for a fixed placeholder radio.
		return new AssociationModel("dummy radio mac");
	}

    public WirelessNeighborhoodModel
    wirelessneighbors() {
		// Each call builds a new model.
		return new WirelessNeighborhoodModel(this);
    }
	/**
	 * radius authentication history for this node
	 * @return {@link AuthenticationHistory AuthenticationHistory}
	 */
	public AuthenticationHistory authHistory() {
		return proxy.getAuthenticationHistory();
	}

	/**
	 * DiscoveryEngine accessor. 
	 * @return {@link DiscoveryEngine DiscoveryEngine}
	 */
	public DiscoveryEngine discoveryEngine() {
		return discoveryEngine;
	}
	
	/**
	 * cluster master agent
	 * @return {@link ClusterMasterAgent ClusterMasterAgent} the cluster 
	 * master agent for this node
	 */
	public ClusterMasterAgent clusterMasterAgent() {
		return clusterMasterAgent;
	}
	
	/**
	 * MessageReceiver that takes CLO messages off the UDP message queue
	 * @return {@link MessageReceiver MessageReceiver}
	 */
	public MessageReceiver messageReceiver() {
		return messageReceiver;
	}
	
	/**
	 * get the CLO message port used.
	 * @return port used for CLO messages
	 */
	public int getMessagePort() {
		// Same value as COORDINATION_PORT.
		return DISCOVERY_PORT;
	}
	
	/**
	 * takes a node out of standalone mode by reactivating the cluster master agent
	 * and the coordination agent
	 */
	public void exitStandalone() { 
		// If cluster master activation throws, the coordination agent is not reactivated. Either
		// failure is only logged.
		try {
			Log.notice(
				"Node " + getNodeId() + " at " + adminInterface.ipAddress() + 
                " is exiting standalone mode now."
			);
	        debug("starting cluster master agent");
			clusterMasterAgent.activate();
	        debug("reactivating coordination agent");
			coordinationAgent.activate();
			Log.notice(
				"Node " + getNodeId() + " at " + adminInterface.ipAddress() + 
				" clustering restarted."
			);
		} catch (Exception e) {
			Log.critical(e);
			Log.critical("failed to exit standalone mode");
		}
	}

	/**
	 * sets a node to standalone mode by deactivating the cluster agents, 
	 * marking it as not clusterable and dropping the clustered APs.
	 */
	public void enterStandalone() {
		Log.notice(
			"Node " + getNodeId() + " at " + adminInterface.ipAddress() + 
            " going into standalone mode now."
		);
		// Agents are deactivated first, and this is not undone if a later config step throws.
		clusterMasterAgent.deactivate();
		coordinationAgent().deactivate();
		try {
            OrchestratorConfig orchestratorConfig = configModel.getOrchestratorConfig();
			orchestratorConfig.setClusterable(false);
			orchestratorConfig.setClusterID("non_member");
			masterCriteria().reset();
			membershipAgent.dropClusteredAPs();
			// Written out only after every in-memory change above has succeeded.
			configModel.writeToAPConf();
		} catch (ElementNotFoundException e) {
			Log.emergency(e);
		} catch (XMLRepresentationException e) {
			Log.emergency(e);
		} catch (IOException e) {
			Log.emergency(e);
		} catch (MalformedHTTPMessageException e) {
			Log.emergency(e);
		} catch (LSQLException e) {
            // Unlike the other errors, this one also triggers a repopulate of the model.
            handleLSQLException(e);	
		} catch (APConfException e) {
			Log.emergency(e);
		} catch (SocketException e) {
			Log.emergency(e);
		}
	}

    /** this handles lsql exceptions by logging them and trying to recover */
	public void
	handleLSQLException(LSQLException e) {
        //refresh the model here because the
        //model is potentially out of sync with the DB
        Log.debug("handling lsql exception");
        Log.emergency(e);
        try {
            Log.debug("repopulating configuration model");
            // Rebuilds the model from the database. Failures are logged only, and the model may
            // stay stale.
            configurationModel().populate();
			Log.debug("done repopulating configuration model");
        } catch (XMLRepresentationException e1) {
            Log.emergency(e1);
        } catch (IOException e1) {
            Log.emergency(e1);
        } catch (MalformedHTTPMessageException e1) {
            Log.emergency(e1);
        } catch (SocketException e1) {
            Log.emergency(e1);
        }
		Log.debug("done handling LSQL exception");
	}
	public int getMembershipSizeLimit(){
		// 12 members is the threshold for switching to client coordination mode.
		return MEMBERSHIP_SIZE_LIMIT;
	}

	/**
	 * get the {@link ConfigurationModel ConfigurationModel}
	 */
	public ConfigurationModel configurationModel() {
		return configModel;
	}

    public SSLSessionContext
    sslSessionContext() {
        return sslSessionContext;
    }
	
	public int getCoordinationPort() {
		return COORDINATION_PORT;
	}
	
	/**
	 * get the {@link SynchronizationAgent SynchronizationAgent} object 
	 * for this node
	 * @return synchronizationAgent
	 */
	public SynchronizationAgent synchronizationAgent() {
		return synchronizationAgent;
	}
	
	public Schema schema() {
		return schema;
	}
	
    public LSQLClient
    lsqlClient() {
        return lsqlClient;
    }
    
	/**
	 * get our coordination agent 
	 * @return {@link CoordinationAgent CoordinationAgent}
	 */
	public CoordinationAgent coordinationAgent() {
		return coordinationAgent;
	}
    
	/**
	 * get our {@link MasterCriteria MasterCriteria}
	 * @return Master Criteria
	 */
	public MasterCriteria masterCriteria() {
		return masterCriteria;
	}
	
	/**
	 * {@link LSQLMessageReceiver LSQLMessageReceiver} 
	 * @return {@link LSQLMessageReceiver LSQLMessageReceiver}
	 */
	public LSQLMessageReceiver lsqlMessageReceiver() {
		return lsqlReceiver;
	}

    public void
    restart() {
        // Runtime.exit does not return, so the broadcast socket must be closed first.
        adminInterface.shutdown(); //free our bounded broadcast socket
        Runtime.getRuntime().exit(0);
    }
    
    public void
    join() {
        // join returns at once if the status is already not running. Otherwise it waits for one
        // wake-up, after which exitStatus() gives the reason.
        synchronized(statusLock) {
            if (this.status != STATUS_RUNNING)
                return;
            try {
                statusLock.wait();
            } catch (InterruptedException ex) {
                Log.error(ex);
            }
        }
    }
    
    private void
    setStatus(int status) {
        synchronized(statusLock) {
            // notifyAll wakes every thread blocked in join.
            this.status = status;
            statusLock.notifyAll();
        }
    }
        
    public int
    exitStatus() {
        // 0 while running; 1 is STATUS_RESTART.
        return status;
    }
    
    public static void main(String[] args) throws Exception {
        OrchestratorNode node = new OrchestratorNode();
        node.start();
        node.join();
        System.exit(node.exitStatus());
    }
    
}
