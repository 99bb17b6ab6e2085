/*
 * Sends formatted SyslogMessage text as UDP datagrams to a configured syslog server on port 514.
 * The static send methods create one shared sender, with its own UDP socket, on first use. Any
 * failure, including an unset server, falls back to printing the message to standard output.
 */
package com.selrario.cldc.util;

import com.selrario.cldc.net.Datagram;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.UDPDatagramSocket;

import java.io.IOException;

public class SyslogSender {

    final static int PORT = 514;

    UDPDatagramSocket connection;

    private static SyslogSender sender;

	private static String server = "10.10.100.122";

    public SyslogSender() throws IOException {
        try {
            connection = new UDPDatagramSocket();
        } catch (SocketException e) {
            throw new IOException(e.getMessage());
        }
    }

	public static void setServer(String server) {
		SyslogSender.server = server;
	}
	

    private static synchronized SyslogSender sender() throws IOException {
        if (sender == null) {
			// Calling setServer(null) before first use makes creation fail, and send turns that
			// failure into local printing.
			if (server == null) {
				throw new IOException("syslog server not set");
			}
            sender = new SyslogSender();
        }
        return sender;
    } 

	/**
	 * Send message string with the default (debug) severity.
	 */
	public static void send (String message) {
		send(new SyslogMessage(message));
	}
	
    public static void send(SyslogMessage message) {
        try {
            sender().doSend(message);
        } catch (Exception e) {
			System.out.println(message);
        }
    }
    

    private void doSend(SyslogMessage message) throws SocketException {
        byte[] bytes = message.toString().getBytes();
        Datagram datagram = new Datagram(bytes, (short)bytes.length);
        // The server is read at each send, so setServer takes effect for later messages even after
        // the sender exists.
        datagram.setAddress(server);
        datagram.setPort(PORT);
        connection.send(datagram);
    }

    public void close() throws IOException {
		if (connection != null) { 
			connection.close();
			connection = null;
		}
    }

}
