/*
 * Checks how XMLRecord reads XML: entity decoding, which text is kept, skipping of the prolog and
 * comments, nested elements returned as text, rejection of malformed input, and merging in a
 * config record.
 */
package com.selrario.cldc.DataPath;

import static org.junit.Assert.assertEquals;

import com.selrario.cldc.deviceconfiguration.ObjectList;
import com.selrario.cldc.deviceconfiguration.Schema;

import org.junit.Test;

public class XMLParsingTest {

    private static XMLRecord record(String xml) throws Exception {
        return new XMLRecord(xml.getBytes());
    }

    @Test
    public void entitiesAndLeafTextAreKept() throws Exception {
        // The leaf keeps its spaces because whitespace is dropped only where an element has child
        // elements; &#65; and &#x42; decode to A and B.
        XMLRecord r = record("<r><a>x &lt;&gt;&amp;&quot;&apos; &#65;&#x42;</a><b>  two  </b><c/><d /></r>");
        assertEquals("x <>&\"' AB", r.stringField("a"));
        assertEquals("  two  ", r.stringField("b"));
        // Both empty forms, <c/> and <d />, read as an empty string.
        assertEquals("", r.stringField("c"));
        assertEquals("", r.stringField("d"));
    }

    @Test
    public void prologCommentsAndAttributeForms() throws Exception {
        XMLRecord r = record("<?xml version=\"1.0\" ?>\n<!-- c -->\n<user name = 'bob'>\n  <!-- c -->\n  <id k=\"v\">7</id>\n</user>");
        assertEquals("user", r.typeName());
        assertEquals("bob", r.getNameAttribute());
        assertEquals("7", r.stringField("id"));
        // The record holds one entry, for id; the comments, the whitespace text and the name
        // attribute add none.
        assertEquals(1, r.size());
    }

    @Test
    public void nestedElementsComeBackAsTextOnce() throws Exception {
        XMLRecord r = record("<r><list>\n <a>1</a>\n <b>2</b>\n</list></r>");
        // The whitespace between a and b is stripped, so the children come back joined with
        // nothing between them.
        assertEquals("<a>1</a><b>2</b>", r.stringField("list"));
    }

    @Test(expected = XMLRepresentationException.class)
    public void malformedInputIsRejected() throws Exception {
        // Input that ends with r and b still open must raise XMLRepresentationException.
        record("<r><a>1</a><b>2");
    }

    @Test
    public void mergeInTakesObjectListsToo() throws Exception {
        XMLRecord r = record("<r><b>3</b></r>");
        // a and l come from the merged record, b keeps its own value, and l, which holds a named
        // object, becomes an ObjectList of one.
        r.mergeIn(new XMLConfigRecord(new Schema(), "<r><a>1</a><l><u name=\"x\"><f>2</f></u></l></r>".getBytes()));
        assertEquals("1", r.stringField("a"));
        assertEquals("3", r.stringField("b"));
        assertEquals(1, ((ObjectList) r.asHashTable().get("l")).size());
    }
}
