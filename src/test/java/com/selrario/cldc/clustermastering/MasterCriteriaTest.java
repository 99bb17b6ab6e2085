/*
 * Checks how MasterCriteria orders announce messages by score, and that a node forced to become
 * master keeps a precedence of at least 1 after running ten minutes.
 */
package com.selrario.cldc.clustermastering;

import static org.junit.Assert.assertTrue;

import com.selrario.cldc.DataPath.XMLRecord;

import java.lang.reflect.Field;

import org.junit.Test;

public class MasterCriteriaTest {

    private static long score(String mac, int members, int precedence) throws Exception {
        return new MasterCriteria(null).messageScore(new AnnounceMasterMessage(null, new XMLRecord(
                ("<AnnounceMasterMessage><sender_id>" + mac + "</sender_id><members>" + members
                        + "</members><precedence>" + precedence + "</precedence></AnnounceMasterMessage>").getBytes())));
    }

    @Test
    public void precedenceRanksAboveMembersAndMac() throws Exception {
        long restored = score("02:00:00:00:00:01", 0, 254);
        assertTrue(restored > score("02:00:00:00:00:09", 12, 0));
        assertTrue(score("02:00:00:00:00:01", 0, 1) > score("ff:ff:ff:ff:ff:ff", 12, 0));
        assertTrue(restored > score("02:00:00:00:00:09", 0, 253));
        // A negative precedence is expected not to rank below precedence 0 here: the sender ending
        // 09 must score above the one ending 01.
        assertTrue(score("02:00:00:00:00:09", 0, -5) > score("02:00:00:00:00:01", 0, 0));
    }

    @Test
    public void forcedMasterKeepsPrecedenceAfterTenMinutes() throws Exception {
        Field start = MasterCriteria.class.getDeclaredField("startTime");
        start.setAccessible(true);
        long was = start.getLong(null);
        // startTime is static, so it is moved 700 seconds back, past ten minutes, and restored in
        // finally so that other tests see the real value.
        start.setLong(null, System.currentTimeMillis() - 700 * 1000L);
        try {
            MasterCriteria c = new MasterCriteria(null);
            c.setBecomeMaster();
            assertTrue("precedence " + c.precedence(), c.precedence() >= 1);
        } finally {
            start.setLong(null, was);
        }
    }
}
