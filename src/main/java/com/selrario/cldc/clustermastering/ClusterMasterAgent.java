package com.selrario.cldc.clustermastering;

import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.net.SocketException;

/**
 * An agent that elects a cluster master among the devices on the same
 * subnet and periodically advertizes the current cluster master to them.
 */

public interface ClusterMasterAgent {
    public void confirmMaster();

    public ClusterMaster getMaster() throws ElementNotFoundException,
            InvalidTimingException, SocketException,
            AgentNotRunningException;

    public void invalidateMaster() throws ElementNotFoundException,
            SocketException;

    public void handleMasterAnnouncement(AnnounceMasterMessage announce)
            throws ElementNotFoundException, SocketException;

    public void makeAnnouncement() throws ElementNotFoundException,
            SocketException;

    public void activate();

    public void deactivate();
}
