/*
 * Background thread that keeps a connection to a local notification service on port 8001,
 * subscribes to configuration changes, and passes notifications from origins other than the
 * orchestrator to a ConfigurationChangeListener. Each pass of its loop connects, subscribes, reads
 * framed records until stopped or until an error, then disconnects and waits before reconnecting.
 * It also sends small cluster-flag updates through a new LSQLClient. waitForStop clears the
 * running flag and joins, so it returns only after the current read timeout or reconnect pause has
 * ended.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.Socket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.net.TrivialRecordFramer;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.ControlledThread;
import com.selrario.cldc.util.Log;
import com.selrario.cldc.util.ThreadCounter;

import java.io.IOException;

public class LSQLMessageReceiver extends Thread implements ControlledThread {

	private static final String TYPE = "LSQLMessageReceiver";

	/**
	 * Socket read timeout in ms; a read that times out is ignored and the loop just checks running
	 * again.
	 */
	private static final int MESSAGE_TIMEOUT = 5000;
	private static final int RECONNECT_DELAY = 5000;

	private static final String HOST = "127.0.0.1";
	private static final int PORT = 8001;
	
	private final ConfigurationChangeListener listener;
	private Socket socket;
	private TrivialRecordFramer framer;
	/**
	 * Volatile because waitForStop clears it from another thread while run polls it.
	 */
	private volatile boolean running = true;
	private final OrchestratorNode node;
	
	public LSQLMessageReceiver(OrchestratorNode node,ConfigurationChangeListener listener) {
		this.node = node;
		this.listener = listener;
		ThreadCounter.register(this);
	}
	
	/**
	 * Removal from ThreadCounter happens only when the garbage collector finalizes this object.
	 */
	public void finalize() {
		ThreadCounter.deregister(this);
	}
	
	
	public void setLocallyModifiedIfClustered() throws LSQLException, APConfException {
		// The flag is set only when the master criteria count more than one member.
		if ( node.masterCriteria().members() > 1 ) {
			LSQLSetLocallyModified query = new LSQLSetLocallyModified();
			LSQLClient client = new LSQLClient(node.schema());
			client.update(query);
		}
	}

	
	private final void doUpdateQuery(LSQLQuery query) throws LSQLException, APConfException {
		LSQLClient client = new LSQLClient(node.schema());
		client.update(query);
	}
	public void clearLocallyModified() throws LSQLException, APConfException {
		doUpdateQuery(new LSQLClearLocallyModified());
	}

	public void clearConfigRestored() throws LSQLException, APConfException {
		doUpdateQuery(new LSQLClearConfigRestored());
		
	}

	/**
	 * Any socket, I/O or XML failure ends the current connection. The finally block disconnects,
	 * and while running is still set the loop reconnects after RECONNECT_DELAY.
	 */
	public void run() {
		while (running) {
			try {
				this.connect();
				this.subscribe();
				// Checked once after each connect and subscribe; if the admin interface reports an
				// address change, the whole process exits with status 0.
				if ( node.adminInterface().addressChanged() ) {
					System.exit(0);
				}
				this.receiveMessages();
			} catch (SocketException e) {
				this.error(e);
			} catch (IOException e) {
				this.error(e);
			} catch (XMLRepresentationException e) {
				this.warning(e);
			} finally {
				this.disconnect();
			}
			if ( running )
				this.pause(RECONNECT_DELAY);
		}
	}

	private void warning(XMLRepresentationException e) {
		Log.warning(TYPE,e);
		
	}

	/**
	 * An interrupt during the pause is logged but not passed on, so the reconnect loop carries on.
	 */
	private void pause(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			error(e);
		}
	}

	private void error(Exception e) {
		Log.error(TYPE, e);
	}

	/**
	 * Synchronized like connect, so the socket and framer fields are replaced and cleared under
	 * the same lock.
	 */
	private synchronized void disconnect() {
		framer = null;
		socket.close();
		socket = null;
	}

	/**
	 * Timeouts are swallowed. Any other socket, I/O or parse error leaves the loop and reaches the
	 * handlers in run.
	 */
	private void receiveMessages() throws SocketException, IOException, XMLRepresentationException {
		while (running)
			try {
				process(framer.receiveRecord());
			} catch (SocketTimeoutException e) {
				// expected in the absence of updates
			}
	}

	/**
	 * Parses one record and ignores it if its origin matches the origin LSQLClient puts on its own
	 * updates. conf_changed goes to handleConfigurationChange, object_changed goes to
	 * handleObjectChange with its single object, and other type names are ignored. Failures in the
	 * listener are logged, and LSQLException is passed to the node, so one bad notification does
	 * not drop the connection; only a record that fails to parse propagates.
	 */
	private void process(byte[] incoming) throws XMLRepresentationException {
		LSQLNotification notification;
		notification = new LSQLNotification(incoming);
		if ( !notification.origin().equals(LSQLClient.ORIGIN) ) {
			try {
				if ( notification.typeName().equals(LSQLNotification.CONF_CHANGED) ) {
					listener.handleConfigurationChange();
				} else if ( notification.typeName().equals(LSQLObjectChanged.TYPE) ) {
					LSQLObjectChanged objectChanged = new LSQLObjectChanged(notification);
					listener.handleObjectChange(objectChanged.getObject(node.schema()));
				} 
			} catch (XMLRepresentationException e) {
				this.error(e);
			} catch (IOException e) {
				this.error(e);
			} catch (MalformedHTTPMessageException e) {
				this.critical(e);
			} catch (LSQLException e) {
				node.handleLSQLException(e);
			} catch ( APConfException e ) {
				emergency(e);
			} catch (Exception e ) {
				emergency(e);
			}
		}
	}

	private void info(String string) {
		Log.info(TYPE, string);
	}
	private void emergency(Exception e ) {
		Log.emergency(TYPE, e);
	}

	private void critical(Exception e) {
		Log.emergency(TYPE, e);	
	}

	/**
	 * Sends a notify conf_change request as one framed record; it must run after connect has
	 * created the framer.
	 */
	private void subscribe() throws SocketException {
		LSQLNotifyConfChangeMessage message;
		
		message = new LSQLNotifyConfChangeMessage();
		framer.sendRecord(message.asXMLDocument().toString().getBytes());
	}

	/**
	 * Sets the read timeout before connecting, then wraps the socket in a record framer.
	 */
	private synchronized void connect() throws SocketException {
		socket = new Socket();
		socket.setTimeout(MESSAGE_TIMEOUT);
		socket.connect(HOST, PORT);
		framer = new TrivialRecordFramer(socket);
	}

	private void debug(String string) {
		Log.debug(TYPE, string);
		
	}

	public void waitForStop() {
		running = false;
		try {
			join();
		} catch (InterruptedException e) {
			error(e);
		}
	}

}
