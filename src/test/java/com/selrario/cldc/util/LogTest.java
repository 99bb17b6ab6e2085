/*
 * Redirects System.out to catch what Log prints for exceptions without a message, and checks the
 * timestamp SyslogMessage writes.
 */
package com.selrario.cldc.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {
    @Test
    public void exceptionsWithoutMessageAreLogged() {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush makes every print reach the buffer at once; the finally block restores
        // System.out even if logging throws.
        System.setOut(new PrintStream(b, true));
        try {
            Log.critical(new NullPointerException());
            Log.critical("m", new NullPointerException());
            Log.emergency("m", new NullPointerException());
        } finally {
            System.setOut(out);
        }
        String s = b.toString();
        // A missing message is printed as NULL after the level, both alone and after the "m->"
        // prefix.
        assertTrue(s, s.contains("] CRITICAL: NULL") && s.contains("m->CRITICAL: NULL") && s.contains("m->EMERGENCY: NULL"));
    }

    @Test
    public void timestampHasThreeDigitsOfMilliseconds() {
        long end = System.currentTimeMillis() + 1100; // every remainder of a second comes round
        while (System.currentTimeMillis() < end) {
            String s = new SyslogMessage("x").toString();
            // Remainders under 100 ms must keep their leading zeros, so 5 ms prints as .005.
            assertTrue(s, s.matches("<15>\\[\\d+\\.\\d{3}\\].*"));
        }
    }
}
