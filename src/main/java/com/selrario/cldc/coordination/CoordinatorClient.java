/*
 * Runs a cluster member's side of coordination over one connection to the coordinator, opened in
 * the constructor. coordinate() goes in a fixed order: joinCluster sends a membership request and
 * waits for the verdict, synchronize requests and applies the full configuration set, and only
 * then is active set and maintainSynchronization entered, which loops until stopCoordinating. The
 * timeout field is a reference time shared by that loop, handleProbeResponse and broadcast; each
 * receive timeout checks it and then sends a probe. Received messages are classified with this
 * object as their reply mechanism, so replies go back over the same connection.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.ClusterMaster;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.clustermembership.MembershipRequestMessage;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.deviceconfiguration.OrchestratorConfig;
import com.selrario.cldc.messaging.BadMessageException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.MessageClassifier;
import com.selrario.cldc.messaging.MessageNotUnderstoodException;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.synchronization.RequestSynchronizationMessage;
import com.selrario.cldc.synchronization.SynchronizationSetMessage;
import com.selrario.cldc.transfer.TransferBase;
import com.selrario.cldc.util.DateUtil;
import com.selrario.cldc.util.Log;

import java.io.IOException;

public class CoordinatorClient extends TransferBase implements Coordinator, ReplyMechanism
{
    /**
     * All limits derive from SOCKET_TIMEOUT. With 15000 ms that gives a 45000 ms probe limit, a
     * 180000 ms long probe limit and a 75000 ms join limit.
     */
    private static final long PROBE_TIMEOUT = 3*SOCKET_TIMEOUT;
    private static final long LONG_PROBE_TIMEOUT = 4*PROBE_TIMEOUT;
    private static final long JOIN_TIMEOUT = 5*SOCKET_TIMEOUT;

    /**
     * Type names joinCluster accepts while waiting; typeName() of the received message must equal
     * one of these exactly, and any other type aborts the join with MessageNotUnderstoodException.
     */
    private static final String[] MEMBERSHIP_RESPONSES =
    {
        "MembershipDeniedMessage",
        "MembershipAcceptedMessage"
    };

    private static final String TYPE = "CoordinatorClient";

    private final OrchestratorNode node;
    /**
     * Volatile so that a stopCoordinating call from another thread is seen by the loop, which
     * checks it only after its current receive returns or times out.
     */
    private volatile boolean running = true;
    /**
     * Set true once the first synchronization has been applied and never cleared in this class;
     * until then broadcast sends nothing.
     */
    private boolean active = false;
    /**
     * Reference time in ms for the probe deadline; set to now on every received message and probe
     * response, and pushed LONG_PROBE_TIMEOUT ahead by broadcast.
     */
    private long timeout;

    /**
     * Connects to the coordinator address from configuration on this node's coordination port; a
     * failed connect throws SocketException and no client is made.
     */
    public CoordinatorClient(OrchestratorNode node, OrchestratorConfig orchestratorConfig) throws SocketException
    {
        super(node.schema(), node.sslSessionContext());
        this.node = node;
        connect(orchestratorConfig.getCoordinatorAddress(), node.getCoordinationPort());
    }

    /**
     * Same as the config-based constructor, but connects to the given cluster master's address.
     */
    public CoordinatorClient(OrchestratorNode node, ClusterMaster master) throws SocketException
    {
        super(node.schema(), node.sslSessionContext());
        this.node = node;
        connect(master.getAddress(), node.getCoordinationPort());
    }

    public void coordinate()
        throws
            ElementNotFoundException,
            MessageNotUnderstoodException,
            BadMessageException,
            XMLRepresentationException,
            IOException,
            MalformedHTTPMessageException,
            LSQLException, APConfException, InvalidTimingException,
            SocketException,
            AgentNotRunningException, CoordinatorLostException
    {
        // A denied membership returns false, so coordinate ends without synchronizing or looping.
        if(joinCluster())
        {
            Log.notice("joined cluster - trying to synchronize configurations");
            synchronize();
            // Set only after the initial synchronization, so broadcasts from this node are not
            // sent before it holds the cluster's configuration.
            active = true;
            maintainSynchronization();
        }
    }

    private boolean joinCluster() throws MessageNotUnderstoodException,
            BadMessageException, ElementNotFoundException, XMLRepresentationException,
            IOException, MalformedHTTPMessageException, LSQLException,
            APConfException, InvalidTimingException, SocketException,
            AgentNotRunningException, CoordinatorLostException
    {
        Message accepted;

        MembershipRequestMessage request = new MembershipRequestMessage(node);

        setClusterStatus("connecting to cluster...");
        sendMessage(request);
        accepted = null;

        // Start of the join wait, taken after the request went out; only timeouts compare against
        // it, so a reply ends the wait however late it arrives. Example: if timeouts come every
        // 15000 ms, the one at 75000 ms does not exceed JOIN_TIMEOUT (strict >) and the one at
        // 90000 ms throws.
        long now = DateUtil.now();

        while(null == accepted)
        {
            try
            {
                // A message of any other type is not retried: getNextMessage throws and the join
                // fails.
                accepted = getNextMessage(MEMBERSHIP_RESPONSES);
            }
            catch (SocketTimeoutException e)
            {
                long delay = DateUtil.now() - now;
                if(delay > JOIN_TIMEOUT)
                    throw new CoordinatorLostException("coordinator did not respond to membership request after " +
                        delay + " milliseconds.");
            }
        }

        // Both branches pass the reply to onReceipt, so a denial is also processed by the node
        // before false is returned.
        if(accepted.typeName().equals("MembershipAcceptedMessage"))
        {
            accepted.onReceipt(node);
            return true;
        }
        else
        {
            accepted.onReceipt(node);
            return false;
        }
    }

    /**
     * Blocks in receive until a record arrives, then matches typeName() against the list by exact
     * string comparison; an empty array rejects every message. Timeouts from receive are not
     * caught here, so each caller decides whether to probe or give up.
     */
    Message getNextMessage(String[] validMessages)
		throws SocketException, IOException, XMLRepresentationException, MessageNotUnderstoodException, BadMessageException
	{
        // get the next message from the client
		XMLRecord record = receive();

        // classify it as a message
		Message message = MessageClassifier.classifyMessage(this, record);

        // is it one of the types we should see now?
		for(int i = 0; i < validMessages.length; i++)
		{
			if(message.typeName().equals(validMessages[i]))
			{
				return message;
			}
		}
        // it was an invalid message
		throw new MessageNotUnderstoodException(record);
	}

    private void sendMessage(Message message) throws SocketException
    {
        send(message);
    }

    private void maintainSynchronization()
		throws
            MessageNotUnderstoodException,
            BadMessageException,
            ElementNotFoundException,
            XMLRepresentationException,
            IOException,
            MalformedHTTPMessageException,
            LSQLException,
            APConfException,
            InvalidTimingException,
            SocketException,
            AgentNotRunningException, CoordinatorLostException
    {
        // Starts the probe deadline at the moment the initial synchronization finished.
        resetProbeTimout();
        while(running)
        {
            setClusterStatus("connected to cluster");
            try
            {
                // Only configuration sets pushed by the coordinator and answers to this client's
                // probes are expected here.
                Message message = getNextMessage(new String[]{"SynchronizationSetMessage", "ProbeResponseMessage"});

                // if we got that, we obviously know we are active
                resetProbeTimout();
                message.onReceipt(node);
                // Resetting again after onReceipt keeps the time spent applying a large
                // configuration set from counting against the probe deadline.
                resetProbeTimout();
            }
            catch(SocketTimeoutException e)
            {
                // Throws CoordinatorLostException once the deadline has passed; no probe is sent
                // then, and the exception leaves coordinate().
                checkTimout();

                // Each quiet receive period produces one probe; the ProbeResponseMessage it
                // triggers arrives through the receive above.
                sendMessage(new ProbeRequestMessage(node));
            }
        }
    }

    private void checkTimout() throws CoordinatorLostException
    {
        // After a broadcast the reference time is in the future. With 15000 ms sockets, the
        // coordinator is declared lost only 180000 + 45000 = 225000 ms after the broadcast.
        long delay = DateUtil.now() - timeout;
        // Strictly greater, so a delay of exactly PROBE_TIMEOUT still passes.
        if(delay > PROBE_TIMEOUT)
            throw new CoordinatorLostException("coordinator failed to respond to a probe request (" +
                (delay - PROBE_TIMEOUT));
    }

    private void synchronize()
		throws
            MessageNotUnderstoodException,
            BadMessageException,
            ElementNotFoundException,
            XMLRepresentationException,
            IOException,
            MalformedHTTPMessageException,
            LSQLException,
            APConfException, InvalidTimingException, SocketException, AgentNotRunningException
    {
        // Asks for the full configuration and waits for the single reply; unlike joinCluster there
        // is no retry here, so a receive timeout ends coordinate().
        sendMessage(new RequestSynchronizationMessage(node));
        // The cast relies on the classifier producing a SynchronizationSetMessage for that type
        // name.
        SynchronizationSetMessage response =
            (SynchronizationSetMessage) getNextMessage(new String[] {"SynchronizationSetMessage"});

        response.onReceipt(node);
    }

    public void checkForDeletions()
    {
        // If the marked-for-removal set names this node, it stops acting as a member and enters
        // standalone mode.
        if(node.membershipAgent().getMarkedForRemoval().includesThis())
        {
            setClusterStatus("removed from cluster - going into standalone mode...");
            node.enterStandalone();
        }
    }


    public void stopCoordinating()
    {
        running = false;
    }

    /**
     * ReplyMechanism entry used when received messages answer; callID is ignored because all
     * replies share the single coordinator connection.
     */
    public void sendMessage(Message message, String callID) throws IOException, SocketException
    {
        sendMessage(message);
    }

    public void broadcast(Message message)
    {
        // Before the initial synchronization the message is dropped without notice.
        if(active)
        {
            try
            {
                sendMessage(message);
                // Gives the coordinator LONG_PROBE_TIMEOUT extra before probe failures count; see
                // checkTimout.
                setLongProbeTimeout();
            }
            catch (SocketException e)
            {
                // Send failures are only logged; the caller is not told the broadcast was lost.
                error(e);
            }
        }
    }

    private void setLongProbeTimeout()
    {
        timeout = DateUtil.now() + LONG_PROBE_TIMEOUT;
    }

    private void error(SocketException e)
    {
        Log.error(TYPE, e);
    }

    public boolean isServer()
    {
        return false;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Any probe answer restarts the PROBE_TIMEOUT window.
     */
    public void handleProbeResponse(ProbeResponseMessage message)
    {
        resetProbeTimout();
    }

    private void resetProbeTimout()
    {
        timeout = DateUtil.now();
    }

    private void setClusterStatus(String value)
    {
        node.nodeStatusRecord().setClusterStatus(value);
    }
}
