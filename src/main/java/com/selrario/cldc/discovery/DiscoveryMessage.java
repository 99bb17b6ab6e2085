/*
 * Discovery request that any orchestrator answers by broadcasting, rather than replying with, a
 * fresh AnnouncementMessage that carries its own location. Its protocol-version check is
 * overridden with an empty body, so no version mismatch rejects it.
 */
package com.selrario.cldc.discovery;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;

public class DiscoveryMessage extends Message
{
  public static final String TYPE = "DiscoveryMessage";
  
  public DiscoveryMessage(OrchestratorNode node)
  throws ElementNotFoundException
  {
    super(node);
  }
  
  public DiscoveryMessage(ReplyMechanism reply, XMLRecord xmlRecord)
  throws XMLRepresentationException
  {
    super(reply, xmlRecord);
  }
  
  /* (non-Javadoc)
   * @see com.selrario.cldc.messaging.Message#typeName()
   */
  public String typeName()
  {
    return TYPE;
  }

  /* (non-Javadoc)
   * @see com.selrario.cldc.messaging.Message#onReceipt()
   */
  public void onReceipt(OrchestratorNode node)
  throws ElementNotFoundException, SocketException
  {
    // Building the announcement reads the node's orchestrator configuration. A missing element
    // throws ElementNotFoundException and a broadcast failure throws SocketException, and both
    // propagate to the caller.
    node.broadcastMessage(new AnnouncementMessage(node));
  }
  
  /**
   * Discovery messages skip the protocol version check.
   */
  public void checkProtocolVersion()
  {
    // always succeeds
  }
}
