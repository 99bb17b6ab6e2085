package com.selrario.cldc.DataPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XMLParsingTest {

    private static XMLRecord record(String xml) throws Exception {
        return new XMLRecord(xml.getBytes());
    }

    @Test
    public void entitiesAndLeafTextAreKept() throws Exception {
        XMLRecord r = record("<r><a>x &lt;&gt;&amp;&quot;&apos; &#65;&#x42;</a><b>  two  </b><c/><d /></r>");
        assertEquals("x <>&\"' AB", r.stringField("a"));
        assertEquals("  two  ", r.stringField("b"));
        assertEquals("", r.stringField("c"));
        assertEquals("", r.stringField("d"));
    }

    @Test
    public void prologCommentsAndAttributeForms() throws Exception {
        XMLRecord r = record("<?xml version=\"1.0\" ?>\n<!-- c -->\n<user name = 'bob'>\n  <!-- c -->\n  <id k=\"v\">7</id>\n</user>");
        assertEquals("user", r.typeName());
        assertEquals("bob", r.getNameAttribute());
        assertEquals("7", r.stringField("id"));
        assertEquals(1, r.size());
    }

    @Test
    public void nestedElementsComeBackAsTextOnce() throws Exception {
        XMLRecord r = record("<r><list>\n <a>1</a>\n <b>2</b>\n</list></r>");
        assertEquals("<a>1</a><b>2</b>", r.stringField("list"));
    }

    @Test
    public void malformedInputKeepsThePartialTree() throws Exception {
        XMLRecord r = record("<r><a>1</a><b>2");
        assertEquals("1", r.stringField("a"));
        assertNull(r.stringField("c"));
    }
}
