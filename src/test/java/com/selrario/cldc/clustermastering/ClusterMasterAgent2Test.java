/*
 * Checks that re-electing a prospective master that is already the master leaves no prospective
 * behind. The node used is built without its constructor, so nothing in it is started.
 */
package com.selrario.cldc.clustermastering;

import static org.junit.Assert.assertNull;

import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.coordination.CoordinationAgent;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class ClusterMasterAgent2Test {

    /** A node object, not started, with only what the election reads: criteria and a coordination agent. */
    private static OrchestratorNode node() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        // allocateInstance creates the object without running a constructor, so every field stays
        // null or zero until set below; this holds for the coordination agent as well, and code
        // that reads another field would fail.
        OrchestratorNode node = (OrchestratorNode) u.allocateInstance(OrchestratorNode.class);
        set(node, "masterCriteria", new MasterCriteria(node));
        set(node, "coordinationAgent", u.allocateInstance(CoordinationAgent.class));
        return node;
    }

    private static void set(OrchestratorNode node, String name, Object value) throws Exception {
        // Writes a field declared by OrchestratorNode by name through reflection, with
        // setAccessible so its access modifier does not block the write.
        Field f = OrchestratorNode.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(node, value);
    }

    private static ClusterMaster candidate(OrchestratorNode node, String mac) throws Exception {
        // Candidates differ only by sender id; members and precedence are both 0.
        return new ClusterMaster(node, new AnnounceMasterMessage(null, new XMLRecord(("<AnnounceMasterMessage><sender_id>"
                + mac + "</sender_id><members>0</members><precedence>0</precedence></AnnounceMasterMessage>").getBytes())));
    }

    @Test
    public void reelectingTheSameMasterClearsTheProspective() throws Exception {
        OrchestratorNode node = node();
        ClusterMasterAgent2 agent = new ClusterMasterAgent2(node);
        agent.setProspective(candidate(node, "02:00:00:00:00:03"));
        agent.electProspective();
        // The second announcement names the same sender as the master just elected, which is the
        // case under test.
        agent.setProspective(candidate(node, "02:00:00:00:00:03"));
        agent.electProspective();
        assertNull("a later election must start from a new announcement", agent.prospectiveMaster);
    }
}
