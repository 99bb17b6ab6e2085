/*
 * Runs the channel planner on a fixed graph of a, b and f and checks energy and channels after
 * SAN.run: first with nothing locked, then with one address locked. Two further cases check a plan
 * record with no current bag and a plan in which both addresses are locked.
 */
package com.selrario.cldc.channelplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrario.cldc.san.AP;
import com.selrario.cldc.san.APSanGraph;
import com.selrario.cldc.san.GraphInitFailureException;
import com.selrario.cldc.san.SAN;

import org.junit.Test;

/** the hand-worked example: clustered A and B, foreign F, all b/g on channel 1 */
public class ChannelPlanningTest {

    private final AP a = new AP("02:00:00:00:00:0a", 1, "b/g");
    private final AP b = new AP("02:00:00:00:00:0b", 1, "b/g");
    private final AP f = new AP("02:00:00:00:00:0f", 1, "b/g");

    /**
     * The plan record holds one bag, bg, with channels 1, 6 and 11, makes it current, and lists
     * the locked addresses or none; a and b get the addresses that list can name.
     */
    private APSanGraph graph(String locked) throws Exception {
        a.setIPAddress("10.0.0.1");
        b.setIPAddress("10.0.0.2");
        ChannelPlanRecord cpr = new ChannelPlanRecord(("<channel-planner><mode>execute</mode>"
                + "<bags>bg,bg,1,6,11</bags><current_bag>bg</current_bag><locked_aps>" + locked
                + "</locked_aps></channel-planner>").getBytes());
        APSanGraph g = new APSanGraph(new AP[] {a, b, f}, cpr.getLockedAPs(), cpr.getChannelBag());
        // Links a to b and b to a weigh 50, a to f weighs 30, and b to f weighs 20.
        g.setLink(a.getIndex(), b.getIndex(), 50);
        g.setLink(a.getIndex(), f.getIndex(), 30);
        g.setLink(b.getIndex(), a.getIndex(), 50);
        g.setLink(b.getIndex(), f.getIndex(), 20);
        // With all three on channel 1 the start energy is 50 + 30 + 50 + 20 = 150, which fits
        // energy being the sum of the weights of links whose two ends share a channel.
        assertEquals(150f, g.energy(), 0f);
        g.init();
        new SAN(0.97F, 10000, 100.0F, 0.001F, 1).run(g);
        return g;
    }

    @Test
    public void unlockedAPsGetDistinctChannelsOfTheBag() throws Exception {
        APSanGraph g = graph("none");
        // Energy 0 means no link joins two nodes on one channel: a and b leave channel 1 for
        // different channels, and f stays on 1.
        assertEquals(0f, g.energy(), 0f);
        assertNotEquals(1, a.getChannel());
        assertNotEquals(1, b.getChannel());
        assertNotEquals(a.getChannel(), b.getChannel());
        assertEquals(1, f.getChannel());
    }

    @Test
    public void aLockedAPKeepsItsChannel() throws Exception {
        APSanGraph g = graph("10.0.0.2");
        // With b held on channel 1, only the b-to-f link still joins a shared channel, so 20 of
        // the 150 remains.
        assertEquals(20f, g.energy(), 0f);
        assertEquals(1, b.getChannel());
        assertTrue(g.isLocked(b) && !g.isManageable(b));
    }

    @Test
    public void bagsWithoutACurrentBag() throws Exception {
        ChannelPlanRecord cpr = new ChannelPlanRecord(
                "<channel-planner><mode>none</mode><bags>bg,bg,1,6,11</bags></channel-planner>".getBytes());
        assertEquals("<none>", cpr.getCurrentBagName());
        assertNull(cpr.getChannelBag());
    }

    @Test(expected = GraphInitFailureException.class)
    public void nothingManageableWhenAllAreLocked() throws Exception {
        // Locking both addresses leaves nothing that can be planned, and building the graph throws
        // GraphInitFailureException.
        graph("10.0.0.1,10.0.0.2");
    }
}
