/*
 * Represents an orchestrator announcing itself: it is built locally with the node's configured
 * location as a field, or rebuilt from a received XML record. On receipt it is appended to the
 * receiving node's discovery engine.
 */
package com.selrario.cldc.discovery;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.messaging.ReplyMechanism;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.DateUtil;

public class AnnouncementMessage extends Message
{
  public static final String TYPE = "AnnouncementMessage";
  
  /**
   * Set by the field initializer under both constructors, so a message rebuilt from XML records
   * local creation time, not the sender's.
   */
  private final transient long timestamp = DateUtil.now();
  
  public AnnouncementMessage(ReplyMechanism reply, XMLRecord xmlRecord)
    throws XMLRepresentationException
  {
    super(reply, xmlRecord);
  }
  
  AnnouncementMessage(OrchestratorNode node)
  throws ElementNotFoundException
  {
    super(node);
    field("location", node.configurationModel().getOrchestratorConfig().location());
  }
  
  public void onReceipt(OrchestratorNode node)
  {
    node.discoveryEngine().addAnnouncement(this);
  }
  
  public String typeName()
  {
    return TYPE;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
}
