/*
 * Checks that a test which passes one assertion and then throws counts as one pass and one
 * failure, and that tearDown still runs exactly once.
 */
package com.selrario.cldc.TestFramework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestCaseTest {
    @Test
    public void aTestMethodThatThrowsIsAFailureAndIsTornDown() {
        // A one-element array lets the anonymous class count tearDown calls through a local it may
        // only read.
        int[] tornDown = new int[1];
        TestCase c = new TestCase() {
            protected String getName() { return "throws"; }
            protected void setUp() { }
            protected void tearDown() { tornDown[0]++; }
            protected void suite() {
                add(new Test() {
                    protected void test() throws Exception {
                        assertTrue(true, "before");
                        throw new Exception("no answer");
                    }
                });
            }
        };
        c.run();
        assertEquals(1, c.getPassed());
        assertEquals(1, c.getFailed());
        assertEquals(1, tornDown[0]);
    }
}
