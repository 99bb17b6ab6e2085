package com.selrario.cldc.messaging;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.clustermastering.AgentNotRunningException;
import com.selrario.cldc.clustermastering.InvalidTimingException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.net.Datagram;
import com.selrario.cldc.net.DatagramSocket;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.net.UDPDatagramSocket;
import com.selrario.cldc.net.UnixDatagramSocket;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.ControlledQueue;
import com.selrario.cldc.util.ControlledThread;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.QueueClosedException;
import com.selrario.cldc.util.ThreadCounter;

import java.io.IOException;

/**
 * This thread reads datagrams, classifies them and queues them. MessageExecutor dequeues them on
 * its own thread and runs onReceipt, so slow handlers do not hold up reading.
 */
public class MessageReceiver extends Thread
    implements ControlledThread, ReplyMechanism
{
    // arbitrary buffer size, can only receive XML that fits
    // in this much memory.
    private static final int BUFFERSIZE = 8192;
    /**
     * Tag used for this class's log lines.
     */
    private static final String TYPE = "MessageReceiver";

	private static final boolean LOCAL = true;

	// unix domain datagram sockets
	private static final String RECEIVER_SOCKET = "orchestrator-incoming";
	/**
	 * Messages arrive on the first socket name and leave through the second.
	 */
	private static final String SENDER_SOCKET = "orchestrator-outgoing";
	
    private volatile boolean running = true;
	
	// only intended for access by message classes.
    final OrchestratorNode node;
    
    private final DatagramSocket socket;

	// the object that executes messages.
    private final MessageExecutor executor;

    /**
     * Hands messages from the receiving thread to the executor thread. Closing it is what stops
     * the executor.
     */
    final ControlledQueue messageQueue = new ControlledQueue();
    
    public MessageReceiver(OrchestratorNode node) throws IOException
    {
        this.node = node;
		socket = createUnixSocket();
		
        // set up the message executor object - handles the scary stuff
        executor = new MessageExecutor(this);

        ThreadCounter.register(this);

        // The receiver and the executor both run at maximum priority.
        setPriority(Thread.MAX_PRIORITY);
    }

    public void finalize()
    {
        ThreadCounter.deregister(this);
    }

	/**
	 *  Dealing with a datagram
	 *  This method can be called by classes in the testing suite, and those
	 *  classes don't use message queues.
	 *  
	 *  Therefore, we want the test classes to KNOW whether or not the message 
	 *  was successfully handled.  
	 *
	 *   @param d the message, to be XML parsed and fed to handleXMLRecord
	 *   @returns true if the message was successfully handled, false otherwise.
	 */
    public boolean handleDatagram(Datagram d)
    {
        try
        {
            // Parsing and runtime failures are caught and logged here, so one bad packet returns
            // false and does not end the receive loop.
            XMLRecord xmlhelper = new XMLRecord(d.getData());
            debug("created xml record " + xmlhelper.typeName());
            return handleXMLRecord(xmlhelper);
        }
        catch (XMLRepresentationException e)
        {
            Log.warning(e);
        }
        catch (MessageNotUnderstoodException e) 
        {
            Log.warning(e);
        }
        catch (RuntimeException re)
        {
            Log.emergency(TYPE, re);
        }
        
        return false;
    }    
	
	/**
	 *  Handle a fully received, XMLRecord message.  
	 *  This method is in charge of the following:
	 *     - determining the type of the message 
	 *     - enqueueing the message for execution  
	 */
    private boolean handleXMLRecord(XMLRecord xmlhelper) 
	            throws XMLRepresentationException, MessageNotUnderstoodException
	{
		try {
			Message m = MessageClassifier.classifyMessage(this, xmlhelper);
			if (m == null)
				return false;
      
			process(m);
			debug("message handled");
			return true;
		}
		catch (BadMessageException bme)
		{
			// A header mismatch is logged as an error and the message is dropped.
			error(bme);
		}

		return false;
	}
	
    private void process(Message msg)
    {
        debug("processing message " + msg);
        debug("node is " + node);
        if (null != node)
            debug("nodeId is " + node.getNodeId());

        // A message carrying this node's own id is not queued.
        if (!msg.getSenderId().equals(node.getNodeId()))
        {
            Log.info("received message " + msg);
            try {
                messageQueue.enqueue(msg);
                debug("message enqueued");
            }
            catch (QueueClosedException ce)
            {
                debug("message queue was closed");
                // A closed queue means the executor has stopped, so the receive loop ends once
                // this datagram is done.
                running = false;
            }
        }
        else
        {
            debug("message was sent by us");
        }
    }

    // doesn't do anything other than debug
    private void debug(String str)
    {
        Log.debug(TYPE, str);
    }
    

	/**
	 * Create a datagram socket appropriate for handling messages
	 *
	 * @return  DatagramSocket object
	 */
	private UnixDatagramSocket createUnixSocket() throws IOException
	{
		try
		{
			return new UnixDatagramSocket(RECEIVER_SOCKET, SENDER_SOCKET);
		}
		catch (SocketException s)
		{
			// Only the message text of the SocketException is carried into the IOException.
			throw new IOException(s.getMessage());
		}
	}

	/**
	 * Create a datagram socket appropriate for handling messages
	 *
	 * @return  DatagramSocket object
	 */
	private UDPDatagramSocket createUDPSocket() throws IOException
	{
		try
		{
			UDPDatagramSocket u = new UDPDatagramSocket(node.getMessagePort());
			u.bindToInterface(node.adminInterface());
			return u;
		}
		catch (SocketException s)
		{
			throw new IOException(s.getMessage());
		}
	}

    
    /**
     * Listens for messages from other nodes, and handles them as they arrive.
     *
     * A datagram socket is set up in order to receive messages in XML format.
     * Each incoming message is parsed as an XML Record, and then passed
     * to a MessageExecutor object to perform the desired action.  This
     * prevents blocking linux network buffers, but requires close control
     * over potential <code>ConcurrentModificationException</code> problems.
     *
     * View more details about the messages in the <code>com.selrario.cldc.messaging</code>
     * package.
     */
    public void run()
    {
        debug("starting");

        try {
            try {
                executor.start();
                // A timeout sleeps 10 ms and retries. Other socket errors are logged and the loop
                // goes on. Any other exception ends the loop.
                while (running)
                {
				
                    try {
						debug("about to get datagram");
                        getDatagram();
						debug("handled datagram");
                    }
                    catch (SocketTimeoutException se)
                    {
                        debug("timed out waiting for datagram");
                        try {
                            sleep(10);
                        }
                        catch (Exception e)
                        { 
                            // ignored
                        }
                    }
                    catch (SocketException se)
                    {
                        error(se);
                    }
                }
            }
            catch (Exception e)
            {
                emergency(e);
            }
        }
        finally
        {
            // On every exit path the executor is stopped and its queue closed before the socket is
            // closed.
            executor.waitForStop();
			socket.close();
            debug("stopped");
        }
    }
    
    private void emergency(Exception e)
    {
        Log.emergency(e);
    }

    private void error(Exception e)
    {
        Log.error(TYPE, e);
    }
    
	/**
	 * 
	 * Get the next datagram from the network.   Raises SocketTimeoutException
	 * if the operation times out
	 * @throws SocketException
	 */
    private void getDatagram()  throws SocketException
    {
        // A fresh buffer for each receive. A datagram is taken only up to 8192 bytes.
        byte[] buf = new byte[BUFFERSIZE];
        Datagram packet = socket.receive(buf);
        // A null packet returns at once, without the empty-packet pause below.
        if (packet == null)
            return;
        byte[] thebuf = packet.getData();
        if (thebuf != null && thebuf.length > 0)
        {
            receiveDatagram(packet);
        }
        else // packet empty
        {
            debug("packet was empty - yielding");
            try {
                // A short pause on an empty packet keeps the loop from spinning.
                Thread.sleep(10);
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * 
     * Receives an incoming Datagram packet.  If it is an XML message, sends it
     * on to get handled; other packets are thrown away.
     * 
     *  @param packet A received datagram packet.
     */
    private void receiveDatagram(Datagram packet)
    {
        if (isXML(packet))
        {
            handleDatagram(packet);
        }
    }
    
    /* Right now there is only one message format that this will receive,
        * XML.  Eventually, when there is more than one format accepted
        * this will need to not be 'isXML' anymore.*/
    /* returns true if the datagrampacket parameter is XML */
    private boolean isXML(Datagram packet)
    {
        // using default encoding...
        String thestr = 
			new String(packet.getData(),0,packet.getLength());

        debug("examining received datagram: " + thestr);

        boolean retval = (thestr.indexOf("<?xml") != -1);

        debug("datagram is xml? : " + retval);

        return retval;
    }

	/**
	 * Create a datagram
	 * @param buf
	 * @param length
	 * @param address
	 * @return
	 */
	private Datagram makeDatagram(byte[] buf, int length, String address) 
		throws IOException
	{
		// The length is narrowed to short, so buffers must stay below 32768 bytes to keep it
		// positive. For example, 40000 becomes -25536.
		Datagram dgram = new Datagram(buf, (short) length);
		debug("socket is " + socket + " creating datagram "
			+ address + ":" + node.getMessagePort());
		dgram.setAddress(address);
		// The destination port is always the node's message port; only the address varies.
		dgram.setPort(node.getMessagePort());
		return dgram;
	}
    
    public void send(Datagram dgram) throws IOException
    {
		try {
			socket.send(dgram);
		}
		catch (SocketException s)
		{
			throw new IOException(s.getMessage());
		}
    }
    
    /**
     *
     * Informs the MessageReceiver object that it should stop
     * listening to the network.
     */
    public void waitForStop()
    {
        debug("shutting down");
        // The loop sees the flag only between receives, so join waits until the current receive
        // returns or times out.
        running = false;
        debug("waiting for stop");
        try {
            join();
        }
        catch (InterruptedException e)
        {
            error(e);
        }
        debug("done shutting down");
    }

	
    public void sendMessage(Message m, String ipAddress) throws IOException
    {
        debug("sendMessage " + m + " to address " + ipAddress);
        // Encoded with the platform default charset.
        byte buf[] = m.asXMLDocument().getBytes();

        debug("created buffer");
		Datagram dgram = makeDatagram(buf, buf.length, ipAddress);
		
        debug("created datagram");
		try {
			socket.send(dgram);
		}
		catch (SocketException s)
		{
			throw new IOException(s.getMessage());
		}
        debug("sent message");
    }
    
    /**
     * Runs onReceipt for queued messages one at a time, off the receiving thread.
     */
    private static class MessageExecutor extends Thread
        implements ControlledThread
    {
        private boolean running;
        private final MessageReceiver receiver;
    
        MessageExecutor(MessageReceiver receiver)
        {
        	this.receiver = receiver;
            running = true;

            ThreadCounter.register(this);
            debug("created new message executor");
            setPriority(Thread.MAX_PRIORITY);
        }
    
        public void finalize()
        {
            ThreadCounter.deregister(this);
        }
    
        public void run()
        {
            while (running)
            {
                try {
                    debug("waiting for message from queue");
                    // Blocks until a message arrives. Closing the queue raises
                    // QueueClosedException, which ends this loop.
                    Message toHandle = (Message) receiver.messageQueue.dequeue();
                    debug("dequeued message to process");
                    processMessage(toHandle);
                    debug("done processing message");
                }
                catch (QueueClosedException qce)
                {
                    running = false;
                }
            }
        }
    
        public void processMessage(Message toHandle)
        {
            debug("processing message");
            try {
                // Checked exceptions are logged at a level set by their type, and LSQLException is
                // handed to the node. A RuntimeException is logged too, so this thread goes on.
                toHandle.onReceipt(receiver.node);
            }
            catch (SocketException se)
            {
                error(se);
            }
            catch (IOException ie)
            {
                error(ie);
            }
            catch (ElementNotFoundException ee)
            {
                warning(ee);
            }
            catch (XMLRepresentationException xe)
            {
                // protocol error
                warning(xe);
            }
            catch (MalformedHTTPMessageException me)
            {
                critical(me);
            }
            catch (LSQLException lse)
            {
                receiver.node.handleLSQLException(lse);
            }
            catch (APConfException ape)
            {
                emergency(ape);
            }
            catch (InvalidTimingException ite)
            {
                critical(ite);
            }
            catch (AgentNotRunningException ane)
            {
                emergency(ane);
            }
            catch (RuntimeException re)
            {
                emergency(re);
            }
            debug("done");
        }

        private void emergency(Exception ee)
        {
            Log.emergency(objectName(), ee);
        }
    
        private void critical(Throwable t)
        {
            Log.critical(objectName(), t);
        }
        
        private void warning(Exception e)
        {
            Log.warning(objectName(), e);
        }

        private void debug(String str)
        {
            Log.debug(objectName(), str);
        }
    
        private void error(Exception e)
        {
            Log.error(objectName(), e);
        }

        private String objectName()
        {
            return "MessageExecutor";
        }
        
        public void waitForStop()
        {
            // Closing the queue after setting the flag wakes a dequeue that is blocked with
            // nothing to return.
            running = false;
            receiver.messageQueue.close();
            try {
                // Must be called from a thread other than the executor, since a thread joining
                // itself waits forever.
                join();
            }
            catch (InterruptedException ie)
            {
                error(ie);
            }
        }
    }
}
