/*
 * Turns a parsed XMLRecord into the concrete Message subclass named by its type name, then rejects
 * it if its protocol version, revision or model number differs from this node's. getMessageClass
 * picks the constructor by exact match on typeName and passes the reply mechanism into the
 * message, so replies can go back to the sender. checkVersion then hands the message to
 * Message.checkProtocolVersion. An unknown type name throws MessageNotUnderstoodException before
 * any version check runs.
 */
package com.selrario.cldc.messaging;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermastering.AnnounceMasterMessage;
import com.selrario.cldc.clustermembership.MembershipAcceptedMessage;
import com.selrario.cldc.clustermembership.MembershipDeniedMessage;
import com.selrario.cldc.clustermembership.MembershipRequestMessage;
import com.selrario.cldc.coordination.ProbeRequestMessage;
import com.selrario.cldc.coordination.ProbeResponseMessage;
import com.selrario.cldc.discovery.AnnouncementMessage;
import com.selrario.cldc.discovery.DiscoveryMessage;
import com.selrario.cldc.synchronization.RequestSynchronizationMessage;
import com.selrario.cldc.synchronization.SynchronizationSetMessage;

public class MessageClassifier
{
    /**
     * Return a Message instance of the exact class of the message
     * being handled
     */
    public static Message classifyMessage(ReplyMechanism toReply,
                                          XMLRecord xmlhelper)
        throws XMLRepresentationException, MessageNotUnderstoodException, BadMessageException
    {
        // The message must be built before the check, because the version fields are read from the
        // built message; building it may throw XMLRepresentationException.
        Message ret = getMessageClass(toReply, xmlhelper);
        // Checks stop at the first mismatch, in the order version, revision, model number; for
        // example, a revision 13 message arriving at a revision 14 node throws
        // ProtocolRevisionException.
        checkVersion(ret);
        return ret;
    }

    private static void checkVersion(Message msg) throws BadMessageException
    {
        msg.checkProtocolVersion();
    }
    
    private static Message getMessageClass(ReplyMechanism toReply,
        XMLRecord xmlhelper)
        throws XMLRepresentationException, MessageNotUnderstoodException
    {
        String typeName = xmlhelper.typeName();

        // Matching is exact and case-sensitive, so "discoverymessage" falls through to the final
        // else and throws. A new message type needs its own branch here.
        if (typeName.equals("DiscoveryMessage"))
            return new DiscoveryMessage(toReply, xmlhelper);
        else if (typeName.equals("AnnouncementMessage"))
            return new AnnouncementMessage(toReply, xmlhelper);
        else if (typeName.equals("AnnounceMasterMessage"))
            return new AnnounceMasterMessage(toReply, xmlhelper);
        else if (typeName.equals("MembershipRequestMessage"))
            return new MembershipRequestMessage(toReply, xmlhelper);
        else if (typeName.equals("MembershipAcceptedMessage"))
            return new MembershipAcceptedMessage(toReply, xmlhelper);
        else if (typeName.equals("MembershipDeniedMessage"))
            return new MembershipDeniedMessage(toReply, xmlhelper);
        else if (typeName.equals("RequestSynchronizationMessage"))
            return new RequestSynchronizationMessage(toReply, xmlhelper);
        else if (typeName.equals("SynchronizationSetMessage"))
            return new SynchronizationSetMessage(toReply, xmlhelper);
        else if (typeName.equals("ProbeRequestMessage"))
            return new ProbeRequestMessage(toReply, xmlhelper);
        else if (typeName.equals("ProbeResponseMessage"))
            return new ProbeResponseMessage(toReply, xmlhelper);
        else
            throw new MessageNotUnderstoodException(xmlhelper);
    }
}
