package com.selrario.cldc.messaging;

import com.selrario.cldc.net.SocketException;

import java.io.IOException;

/**
 * This interface specifies an object which can accept
 * messages for sending.   Probably because the node wants
 * to reply to the message.  
 */

public interface ReplyMechanism
{
	// @param m the XMLRecord subclass to be sent.
	// @param address where to send it to.
    void sendMessage(Message m, String address)
		throws IOException, SocketException;
    
}
