/*
 * Mutable box around a received message, letting the handler drop its reference with clear().
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.messaging.Message;

class MessageHolder
{
	private Message message;

	MessageHolder(Message message)
	{
		this.message = message;
	}

	void clear()
	{
		message = null;
	}

	Message getMessage()
	{
		return message;
	}
}
