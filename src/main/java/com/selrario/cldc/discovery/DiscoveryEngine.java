package com.selrario.cldc.discovery;

import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Vector;

/**
 * The DiscoveryEngine is used to find orchestrators and collect
 * their announcements.
 */
public class DiscoveryEngine
{
  private final OrchestratorNode node;
  private final Vector<AnnouncementMessage> announcements;

  /**
   * Initialize the discovery engine.
   */
  public DiscoveryEngine(OrchestratorNode node)
  {
    announcements = new Vector<AnnouncementMessage>();
    this.node = node;
  }

  synchronized void addAnnouncement(AnnouncementMessage message)
  {
    announcements.addElement(message);
  }

  /**
   * Report debugging information.
   *
   * @param message to report.
   */
  private void debug(String message)
  {
    Log.debug("DiscoveryEngine", message);
  }

}
