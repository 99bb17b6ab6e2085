package com.selrario.cldc.messaging;

import com.selrario.cldc.DataPath.XMLRecord;

/**
 * Represents a <code>Message<code> that cannot be interpreted properly.
 */
public class MessageNotUnderstoodException extends Exception
{
	/**
	 * <code>MessageNotUnderstoodException</code> constructor.
	 * @param xmlhelper the <code>XMLRecord</code> that cannot be interpreted.
	 */
    public MessageNotUnderstoodException(XMLRecord xmlhelper)
    {
        // The exception text includes the record's string form.
        super("Message not understood: " + xmlhelper);
    }
}
