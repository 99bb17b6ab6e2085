/*
 * Runs the coordinator side: waits for member connections on the coordination port, starts a
 * ClientAgent for each and keeps agents in a table keyed by agent id. coordinate() starts wireless
 * neighborhood gathering, takes control of membership and then blocks in run() until running is
 * cleared, stopping the gathering on the way out. handleMessage and broadcast both hold the node's
 * configuration model monitor while they apply or send, then remove APs marked for removal and
 * redistribute the configuration. Distribution fans out over Sender threads, limited by a
 * SenderPool, to a snapshot of the agent table.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.channelplanner.WirelessNeighborhoodRecords;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.clustermembership.MarkedForRemoval;
import com.selrario.cldc.deviceconfiguration.ClusteredAP;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.synchronization.SynchronizationSetMessage;
import com.selrario.cldc.transfer.TransferBase;
import com.selrario.cldc.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CoordinatorServer extends TransferBase implements Coordinator
{
    protected final OrchestratorNode node;
    /**
     * Agent id to ClientAgent; addAgent, dropAgent, getAgents and terminateAgents lock the table
     * itself while using it.
     */
    private final Hashtable agents = new Hashtable();
    /**
     * Cleared by close() and stopCoordinating; run() checks it once per accept attempt.
     */
    volatile boolean running = true;
    /**
     * Monitor held by run() for its entire accept loop; close() takes it after clearing running,
     * so the listening socket is closed only once the loop has left.
     */
    private final Boolean block = new Boolean(true);
    /**
     * Maximum number of Sender threads running together for one distribution, passed to
     * SenderPool.
     */
    private static final int SENDERS_MAX = 3;

    /**
     * Passes the coordination port and admin interface to TransferBase, on which run() later
     * accepts connections.
     */
    public CoordinatorServer(OrchestratorNode node)  throws SocketException
    {
        super(node.schema(), node.sslSessionContext(), node.getCoordinationPort(), node.adminInterface());
        this.node = node;
    }

    public void coordinate()
        throws ElementNotFoundException, SocketException,
            XMLRepresentationException, IOException,
            MalformedHTTPMessageException, LSQLException, APConfException
    {
        try
        {
            // Gathering failures are logged and coordination continues without it.
            new WirelessNeighborhoodRecords(node).startAutoGather();
        }
        catch(Exception e)
        {
            error(e);
        }
        try
        {
            node.membershipAgent().controlMembership();
    		// Blocks here until the accept loop ends.
    		this.run();
        }
        finally
        {
            // Fetched through the static accessor and may be null, in which case nothing is
            // stopped.
            WirelessNeighborhoodRecords records = WirelessNeighborhoodRecords.getWirelessNeighborhoodRecords();
            if(null != records)
                records.stopAutoGather();
        }
    }

    void debug(String message)
    {
        Log.debug("CoordinatorServer", message);
    }

    /**
     * start() is called and the accept loop returns to waiting at once.
     */
    protected void receiveConnection(ClientAgent agent)
    {
        agent.start();
    }

    public void addAgent(ClientAgent agent)
    {
        synchronized(agents)
        {
            agents.put(agent.id(), agent);
        }
    }

    public void dropAgent(ClientAgent agent)
    {
        synchronized(agents)
        {
            agents.remove(agent.id());
            agent.close();
        }
    }

    /**
     * Snapshot taken under the lock so callers can send to or close agents without holding it;
     * agents added afterwards are not in the copy.
     */
    private Vector getAgents()
    {
        Vector copy = new Vector();
        synchronized(agents)
        {
            Enumeration enumeration = agents.elements();
            while(enumeration.hasMoreElements())
            {
                copy.addElement(enumeration.nextElement());
            }
        }
        return copy;
    }

    public void stopCoordinating()
    {
        try
        {
            // Order matters: running is cleared and the listening side closed first so no new
            // agents are accepted, then the snapshot of existing agents is closed and waited for.
            running = false;
            close();
            terminateAllAgents(getAgents());
        }
        catch(RuntimeException e)
        {
            error(e);
        }
    }

    public void handleMessage(MessageHolder holder)
		throws
            ElementNotFoundException,
            XMLRepresentationException,
            IOException,
            MalformedHTTPMessageException,
            LSQLException,
            APConfException, InvalidTimingException, SocketException, AgentNotRunningException
    {
        // Holding the configuration model monitor keeps handleMessage and broadcast from
        // interleaving their apply, distribute and removal steps.
        synchronized(node.configurationModel())
        {
            holder.getMessage().onReceipt(node);

            if(holder.getMessage().typeName() == "SynchronizationSetMessage")
            {
                // In this branch the holder is emptied first, so the received set is no longer
                // reachable through it.
                holder.clear();
                // The whole current configuration, not the received set, goes to every agent in
                // the table.
                broadcastConfiguration();
                handleRemovedAPs();
                statusConnected();
            }
        }
    }

    private void broadcastConfiguration() throws ElementNotFoundException
    {
        node.nodeStatusRecord().setClusterStatus("distributing configuration change to cluster");
        // Built from currentObjects() at call time, so it reflects any deletions already applied.
        sendToAll(new SynchronizationSetMessage(node, node.configurationModel().currentObjects()));
    }

    private void handleRemovedAPs()
        throws LSQLException, APConfException, XMLRepresentationException, IOException, MalformedHTTPMessageException,
            SocketException
    {
        MarkedForRemoval deleted = node.membershipAgent().getMarkedForRemoval();
        // Order: removed APs leave the configuration, the AP configuration is written, their
        // agents are closed, and only then is the reduced configuration sent to the remaining
        // agents.
        if(deleted.notEmpty())
        {
            deleted.deleteFromConfig();
            node.configurationModel().writeToAPConf();
            terminateAgents(deleted);

            broadcastConfiguration();

            // Standalone mode is entered last, after the remaining members have received the
            // configuration without this node.
            if(deleted.includesThis())
            {
                setClusterStatus("removed from cluster - going into standalone mode...");
                node.enterStandalone();
            }
        }
    }

    private void setClusterStatus(String value)
    {
        node.nodeStatusRecord().setClusterStatus(value);
    }

    private void terminateAgents(MarkedForRemoval deleted)
    {
        Enumeration enumeration = deleted.elements();
        synchronized(agents)
        {
            while(enumeration.hasMoreElements())
            {
                ClusteredAP clusteredAP = (ClusteredAP) enumeration.nextElement();
                // Agents are keyed by the AP's id; an AP with no agent gives null and is skipped.
                Object object = agents.remove(clusteredAP.id());
                try
                {
                    ClientAgent agent = (ClientAgent) object;
                    if(null != agent)
                        agent.close();
                }
                catch(ClassCastException e)
                {
                    // A value that is not an agent is logged and the loop continues with the next
                    // AP.
                    reportClassCast(object, e);
                }
            }
        }
    }

    /**
     * Closes every listed agent, waits for each to stop, then empties the table.
     */
    private void terminateAllAgents(Vector agentList)
    {
        terminateAgents(agentList);
        waitForAgentsToStop(agentList);
        agents.clear();
    }

    private void waitForAgentsToStop(Vector agentList)
    {
        Enumeration enumeration = agentList.elements();
        while(enumeration.hasMoreElements())
        {
            Object object = enumeration.nextElement();
            try
            {
                ((ClientAgent) object).waitForStop();
            }
            catch(ClassCastException e)
            {
                reportClassCast(object, e);
            }
        }
    }

    private void reportClassCast(Object object, ClassCastException e)
    {
        error(e);

    }

    /**
     * Overload over a plain list of agents, used at shutdown; unlike the MarkedForRemoval version
     * it does not touch the table.
     */
    private void terminateAgents(Vector agentList)
    {
        Enumeration enumeration = agentList.elements();
        while(enumeration.hasMoreElements())
        {
            Object object = enumeration.nextElement();

            try
            {
                ((ClientAgent) object).close();
            }
            catch(ClassCastException e)
            {
                reportClassCast(object, e);
            }
        }
    }

    public void broadcast(Message message)
        throws LSQLException, APConfException, XMLRepresentationException, IOException, MalformedHTTPMessageException,
            SocketException
    {
        // Same lock as handleMessage; after sending, removals are processed and the
        // locally-modified marker cleared before another message can be applied.
        synchronized(node.configurationModel())
        {
            sendToAll(message);

            handleRemovedAPs();
            node.lsqlMessageReceiver().clearLocallyModified();
        }
    }

    /**
     * The message is serialized once and every sender shares that buffer; returns only after all
     * senders have finished.
     */
    private void sendToAll(Message message)
    {
        Enumeration enumeration = getAgents().elements();
        SenderPool pool = startSenders(message.asXMLStringBufferDocument(), message.typeName(), enumeration);
        pool.awaitCompletion();
    }

    private SenderPool startSenders(StringBuffer frozenMessage, String messageType, Enumeration enumeration)
    {
        SenderPool pool = new SenderPool(SENDERS_MAX);
        while(enumeration.hasMoreElements())
        {
            // Each sender is started before it is added, and add() may block until fewer than
            // SENDERS_MAX tracked senders are alive.
            ClientAgent agent = (ClientAgent) enumeration.nextElement();

            Sender sender = new Sender(this, agent, frozenMessage, messageType);
            sender.start();

            pool.add(sender);
        }
        return pool;
    }

    void error(Exception e)
    {
        Log.error("CoordinatorServer", e);
    }

    public boolean isServer()
    {
        return true;
    }

    public void close()
    {
        // running is cleared before waiting for block; otherwise the accept loop holding block
        // would keep looping and close would keep waiting.
        running = false;
        synchronized(block)
        {
            super.close();
        }
    }

    private void stop()
    {
        close();
    }


    /**
     * Each pass either starts an agent for a new connection, or on an accept timeout has the
     * cluster master agent confirm mastership while still running, or on a socket error closes the
     * server, which ends the loop.
     */
    public void run()
    {
        synchronized(block)
        {
            while(running)
            {
                statusConnected();

                ClientAgent agent;
                try
                {
                    agent = super.accept(this);
                    receiveConnection(agent);
                }
                catch(SocketTimeoutException e)
                {
                    if(running)
                        node.clusterMasterAgent().confirmMaster();
                }
                catch(SocketException e)
                {
                    // Runs on the thread that already owns block, so close() does not wait here.
                    stop();
                }
            }
        }
    }

    private void info(String message)
    {
        Log.info("CoordinatorServer", message);
    }

    private void statusConnected()
    {
        node.nodeStatusRecord().setClusterStatus("connected to cluster.");
    }


    /**
     * Reports running, so it turns false as soon as close or stopCoordinating begins.
     */
    public boolean isActive()
    {
        return running;
    }

    /**
     * Nothing in this class sends probes, so there is no deadline to reset.
     */
    public void handleProbeResponse(ProbeResponseMessage message)
    {
    }

    /**
     * Removals are handled in handleRemovedAPs instead.
     */
    public void checkForDeletions()
    {
    }

    /**
     * One-shot thread delivering a pre-serialized message to one agent; socket errors are logged
     * through the server, so one failing agent does not stop the others.
     */
    private static class Sender extends Thread
    {
        private final CoordinatorServer server;
        private final ClientAgent agent;
        private final Message message;
        private final StringBuffer stringMessage;
        private final String typeName;

        Sender(CoordinatorServer server, ClientAgent agent, StringBuffer message, String typeName)
        {
            this.server = server;
            this.agent = agent;
            this.message = null;
            this.stringMessage = message;
            this.typeName = typeName;
        }

        public void run()
        {
            try
            {
                if(null == stringMessage)
                    agent.send(message);
                else
                    agent.send(stringMessage, typeName);
            }
            catch(SocketException e)
            {
                server.error(e);
            }
        }
    }
}
