/*
 * Scans the input once with a shared cursor pos, turning markup into DomHandler calls for text,
 * start tags with attributes, self-closing tags and close tags, while it skips the prolog,
 * comments and other <! declarations whole. depth counts open elements. It is used to drop text
 * outside any element, to reject a close tag with nothing open, and to reject input that ends
 * inside an element. The helpers skipPast, skipSpace, expect and name all read and advance pos,
 * and decode replaces entities in text and attribute values.
 */
package com.selrario.cldc.qdxml;

import java.util.Hashtable;

/**
 * A small XML parser: elements, attributes, text with entities, and the
 * prolog, comments and declarations skipped. Events go to a DomHandler, so a
 * document that fails part way leaves the tree built so far.
 */
public class QDParser {

    private String xml;

    private int pos;

    public void parse(DomHandler handler, byte[] data) throws Exception {
        // Bytes are decoded with the platform's default charset, and pos is reset so that one
        // parser can be reused for another document.
        xml = new String(data);
        pos = 0;
        int depth = 0;
        while (pos < xml.length()) {
            if (xml.charAt(pos) != '<') {
                int end = xml.indexOf('<', pos);
                if (end < 0) {
                    end = xml.length();
                }
                // Text at depth 0, such as the newline after the prolog, is thrown away rather
                // than passed on.
                if (depth > 0) {
                    handler.text(decode(xml.substring(pos, end)));
                }
                pos = end;
            } else if (xml.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (xml.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (xml.startsWith("<!", pos)) {
                pos = skipPast(">");
            } else if (xml.startsWith("</", pos)) {
                // A close tag with nothing open throws; otherwise everything up to the next > is
                // skipped and the handler closes the open element.
                if (depth == 0) {
                    throw new Exception("unexpected close tag at " + pos);
                }
                pos = skipPast(">");
                handler.endElement();
                depth--;
            } else {
                // Start tag: <user name = 'bob'> yields the name user, then the key name, with
                // spaces on both sides of = skipped, the quote ' and the value bob.
                pos++;
                String name = name();
                Hashtable attributes = new Hashtable();
                skipSpace();
                // The attribute loop stops at > or at the / of a self-closing tag; if input ends
                // inside a tag, charAt throws StringIndexOutOfBoundsException instead of one of
                // the messages here.
                while (xml.charAt(pos) != '>' && xml.charAt(pos) != '/') {
                    String key = name();
                    skipSpace();
                    expect('=');
                    skipSpace();
                    char quote = xml.charAt(pos);
                    if (quote != '"' && quote != '\'') {
                        throw new Exception("unquoted attribute " + key + " at " + pos);
                    }
                    // The value runs to the next matching quote, so the other kind of quote may
                    // appear inside it.
                    int end = xml.indexOf(quote, pos + 1);
                    if (end < 0) {
                        throw new Exception("unterminated attribute " + key);
                    }
                    attributes.put(key, decode(xml.substring(pos + 1, end)));
                    pos = end + 1;
                    skipSpace();
                }
                handler.startElement(name, attributes);
                // A self-closing tag such as <d /> is opened and closed at once and leaves depth
                // unchanged; either way the tag must end with >.
                if (xml.charAt(pos) == '/') {
                    pos++;
                    handler.endElement();
                } else {
                    depth++;
                }
                expect('>');
            }
        }
        // For <r><a>1</a><b>2 the loop ends with r and b still open, at depth 2, so this throws.
        if (depth > 0) {
            throw new Exception("document ends inside an element");
        }
    }

    private int skipPast(String end) throws Exception {
        int at = xml.indexOf(end, pos);
        if (at < 0) {
            throw new Exception("missing " + end + " after " + pos);
        }
        // Returns the index just past the terminator, e.g. two characters beyond the start of ?>.
        return at + end.length();
    }

    private void skipSpace() {
        while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos))) {
            pos++;
        }
    }

    private void expect(char c) throws Exception {
        if (pos >= xml.length() || xml.charAt(pos) != c) {
            throw new Exception("expected " + c + " at " + pos);
        }
        pos++;
    }

    private String name() throws Exception {
        int start = pos;
        // A name stops at whitespace or at =, / or >, so in <c/> and <d /> the names are c and d.
        while (pos < xml.length() && !Character.isWhitespace(xml.charAt(pos))
                && "=/>".indexOf(xml.charAt(pos)) < 0) {
            pos++;
        }
        if (start == pos) {
            throw new Exception("missing name at " + pos);
        }
        return xml.substring(start, pos);
    }

    private static String decode(String text) throws Exception {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            // The entity runs to the next semicolon, so an ampersand with no semicolon anywhere
            // after it is rejected.
            int end = text.indexOf(';', i);
            if (end < 0) {
                throw new Exception("unterminated entity in " + text);
            }
            String entity = text.substring(i + 1, end);
            // &#x42; parses 42 as hex and &#65; parses 65 as decimal, giving B and A; the char
            // cast keeps only the low 16 bits, and non-digits throw NumberFormatException.
            if (entity.startsWith("#x")) {
                out.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                out.append((char) Integer.parseInt(entity.substring(1)));
            } else if (entity.equals("lt")) {
                out.append('<');
            } else if (entity.equals("gt")) {
                out.append('>');
            } else if (entity.equals("amp")) {
                out.append('&');
            } else if (entity.equals("quot")) {
                out.append('"');
            } else if (entity.equals("apos")) {
                out.append('\'');
            } else {
                // Only the five predefined XML entities are recognised; any other name causes the
                // text to be rejected.
                throw new Exception("unknown entity &" + entity + ";");
            }
            i = end + 1;
        }
        return out.toString();
    }
}
