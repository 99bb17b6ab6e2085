package com.selrario.cldc.radius;

import com.selrario.cldc.deviceconfiguration.ConfigurationModel;
import com.selrario.cldc.net.DatagramSocket;
import com.selrario.cldc.net.UDPDatagramSocket;
import com.selrario.cldc.radius.session.AuthenticationHistory;
import com.selrario.cldc.radius.session.AuthenticationHistoryImpl;
import com.selrario.cldc.util.ControlledQueue;
import com.selrario.cldc.util.Log;

public class Proxy implements Runnable
{

	/** General debug flag - verbose errors. */
	public static boolean debug;
	 /** Indicates if the RADIUS server should be running */
    public static boolean running;
    /** An aggregate socket */
    public static DatagramSocket socket;
    /** Queue between receiver and processor */
    public static ControlledQueue receiveQueue;
    /** Queue between processor and sender */
    public static ControlledQueue sendQueue;
    /** Manager active transactions, periodically remove aged transactions */
    public RadiusTransactionManager forwarder;
     /** Port to listen to */
    int port;
    /** Buffer used to hold socket data */
    byte[] buf;
    /** RADIUS server backend */
    RadiusServer server;

    static ConfigurationModel apconfig;

     /** Hold the 802.1x sessions */
    AuthenticationHistory authhist;

    // Sub componants for receiving and processing packets
    private Thread receiver;
    private Thread sender;
    private Thread processor;


    /**
     * Constructor set port, enableDebugging flag and configuration.
     *
     * @param thePort
     * @param enableDebugging
     * @param theconfig
     */
    public Proxy(int thePort, boolean enableDebugging, ConfigurationModel theconfig) {
        port = thePort;

        authhist = new AuthenticationHistoryImpl();
        forwarder = new RadiusTransactionManager();
        forwarder.start();
        receiveQueue = new ControlledQueue();
        sendQueue = new ControlledQueue();
        server = new RadiusServer(this,theconfig);
        running = true;
        apconfig = theconfig;

        debug = enableDebugging;
    }

    public RadiusServer getServer() {
        return server;
    }

    public RadiusTransactionManager getForwarder()
    {
        return forwarder;
    }

    /**
     * Opens the socket and starts the receiver, sender and processor threads.
     */
    public void run() {
        server.setupInitialUsers();

        // Open socket
        try {
            socket = new UDPDatagramSocket(port);
        }
        catch (Exception e) {
            Log.emergency("Radius: Cannot open socket @  " + port + ":" +
                             e.getMessage());
            System.exit(-1);
        }

        // Start the receiver thread
        receiver = new Receiver();
        receiver.start();

        // Start the sender thread
        sender = new Sender();
        sender.start();

        // Start the processor thread
        processor = new Processor(this);
        processor.start();
    }

    /**
     * Stops the proxy and waits for its threads to finish.
     */

    public void waitForStop()
    {
        running = false;
        receiveQueue.close();//This eventually causes processors to terminate
        sendQueue.close();
        try
        {
            sender.join();
        }
        catch (InterruptedException e)
        {
            Log.error(e);
        }
        try
        {
            receiver.join();
        }
        catch (InterruptedException e)
        {
            Log.error(e);
        }
        try
        {
            processor.join();
        }
        catch (InterruptedException e)
        {
            Log.error(e);
        }
        info("proxy returning from waitForStop");
    }

    private void info(String msg) {
        Log.info("Proxy",msg);
    }

    /**
     * Main radius proxy initialization.
     * @param args Takes -p for port and -d for debugging CLI options
     */
    public static void main(String[] args) {
        int port;

        port = 1812;

        for (int i = 0; i < args.length; i++) {
            if ("-d".equals(args[i])) {
                debug = true;
            } else if ("-p".equals(args[i])) {
                if (++i < args.length)
                {
                    port = Integer.parseInt(args[i].trim());
                }
            }
        }

        // Create Radius Server
        Proxy proxy = new Proxy( port, debug, null );

        // Run the server
        proxy.run();
    }

	/**
	 * Returns the authentication history
	 * @return AuthenticationHistory
	 */
	public AuthenticationHistory getAuthenticationHistory()
	{
		return authhist;
	}

}
