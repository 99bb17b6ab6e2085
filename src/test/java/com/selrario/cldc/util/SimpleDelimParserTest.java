/*
 * Checks that SimpleCommaDelimParser returns empty fields, including a trailing one, and then null
 * when no field is left.
 */
package com.selrario.cldc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SimpleDelimParserTest {
    @Test
    public void emptyLastField() {
        SimpleDelimParser p = new SimpleCommaDelimParser("a,,b,");
        assertEquals("a", p.nextField());
        assertEquals("", p.nextField());
        assertEquals("b", p.nextField());
        // The trailing comma yields one more empty field before the end.
        assertEquals("", p.nextField());
        assertNull(p.nextField());
    }
}
