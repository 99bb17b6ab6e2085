/*
 * Base for SSL record channels, with three constructors. One makes a client socket that later
 * calls connect(). One adopts a socket that was already accepted. One listens on a port of a given
 * interface, and its accept() wraps each new connection in a ClientAgent. Records pass through a
 * TrivialRecordFramer over the connected socket: send writes a message as an XML document, and
 * receive parses each record into an XMLConfigRecord using the schema. As a ReplyMechanism,
 * sendMessage sends replies over that same socket.
 */
package com.selrario.cldc.transfer;

import com.selrario.cldc.DataPath.XMLConfigRecord;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.coordination.ClientAgent;
import com.selrario.cldc.coordination.CoordinatorServer;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.linux.NetInterface;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.SSLServerSocket;
import com.selrario.cldc.net.SSLSocket;
import com.selrario.cldc.net.Socket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.net.TrivialRecordFramer;
import com.selrario.cldc.ssl.SSLSessionContext;
import com.selrario.cldc.util.Log;

import java.io.IOException;

public abstract class TransferBase implements ReplyMechanism {
	
	private final static String TYPE = "TransferBase";

    /* Listening socket, only set by the server constructor */
	SSLServerSocket ssocket = null;
	
	/** 
	 * Connected socket used for record transfer.
	 */
	Socket socket;

	/**
	 * Set only by the listening constructor; connect() takes its own port argument.
	 */
	int port; 
	
	SSLSessionContext ctx;

	/**
	 * Every constructor applies this timeout to the socket it makes, adopts or listens on.
	 */
	protected static int SOCKET_TIMEOUT = 15000;
	
    private TrivialRecordFramer framer;

    /**
     * Schema used to make records from received data.
     */
    private final Schema schema; 
    
    /**
     * Client side: builds an SSL socket from the context, so connect() is needed before records
     * are exchanged.
     */
    public TransferBase(Schema schema, SSLSessionContext ctx) 
            throws SocketException 
    {
        this.schema = schema;
        this.ctx = ctx;
        socket = new SSLSocket(ctx);
        setTimeout(SOCKET_TIMEOUT);
        framer = new TrivialRecordFramer(socket);
    }

    protected void setTimeout(int timeout) {
        // The listening constructor leaves socket null, so this guard lets setTimeout be called on
        // either kind of instance.
        if (socket != null) {
            socket.setTimeout(timeout);
        }
    }

    /** 
     * This constructor is used when connections are initiated by other participants.  See the accept() method
     */
    public TransferBase(Schema schema, Socket socket) {
        this.schema = schema;
        this.socket = socket;
        this.socket.setTimeout(SOCKET_TIMEOUT);
        this.framer = new TrivialRecordFramer(this.socket);
    }

    /** 
     * @param port is the local port that connection will be received on 
     */
    public TransferBase(Schema schema, SSLSessionContext ctx, int port, NetInterface netInterface)
                throws SocketException {
        this.schema = schema;
        this.port = port;
        // Socket and framer stay unset here, so an instance built this way only accepts
        // connections and does not send or receive records itself.
        ssocket = new SSLServerSocket(ctx);
        ssocket.bindToInterface(netInterface);
        ssocket.setTimeout(SOCKET_TIMEOUT);
        this.ctx = ctx;
        ssocket.listen(port);
    }

    private void debug(String s) { 
    }
		
    /*** Public interface to message/record send/receive ***/
    
    public synchronized void send(Message msg) throws SocketException {
        // Sends the whole message as one framed record, encoded in the platform default charset.
        // The method is synchronized so that concurrent senders do not interleave records.
        StringBuffer msgString = msg.asXMLStringBufferDocument();  
        framer.sendRecord(msgString.toString().getBytes());

    }
	
    public synchronized void send(StringBuffer record) throws SocketException {
        framer.sendRecord(record.toString().getBytes());
    }

    public ClientAgent accept(CoordinatorServer coordinatorServer) throws SocketTimeoutException,
                    SocketException {
        Socket newSocket = ssocket.accept();
        return new ClientAgent(coordinatorServer, schema, newSocket);
    }

    /**
     * Receives one record and parses it into an XMLRecord.
     */
    public XMLRecord receive() throws SocketException, IOException, XMLRepresentationException {
        byte content[] = framer.receiveRecord();
        try {
            return new XMLConfigRecord(schema, content);
        } catch (Exception e) {
            // Any parse failure is logged and rethrown as an IOException that carries only the
            // message, so callers lose the original exception type.
            error (e);
            // Callers expect IOException, so let's present them with one.
            throw new IOException(e.getMessage());
        }
    }

    public void connect(String hostname, int port) throws SocketException {
        socket.connect(hostname, port);
	}

	/**
	 * Closes the server socket and the socket, logging any exception raised while closing.
	 */
	public synchronized void close() {
		if (null != ssocket) {
            try {
                ssocket.close();
            } catch (Exception e) {
                error(e);
            }
			// Each field is nulled even when its close throws, so a second close() does nothing.
			ssocket = null;
		}
		
		if (null != socket) {
            try {
                socket.close();
            } catch (Exception e) {
                error(e);
            }
			socket = null;
		}
	}

    private void error(Exception e) {
        Log.error (TYPE, e);
    }

    public void sendMessage(Message message, String destination) throws IOException,
                    SocketException {
        // The destination is ignored; the message always goes over this object's own socket.
        send(message);
    }

}
