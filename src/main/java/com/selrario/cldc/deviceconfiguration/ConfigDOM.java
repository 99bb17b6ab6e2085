/*
 * Parses configuration document bytes into a kXML element tree and rejects any root not named
 * I802config. It then hands out the root's element children one at a time as ConfigObjects built
 * against the given schema. The enumeration walks the root's child list lazily and reads the child
 * count on every call.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;

import org.kxml2.kdom.Element;

public class ConfigDOM extends DOMBased {

    final Element root;

    final Schema schema;
    private String DOCUMENT_TYPE = "I802config";
    public ConfigDOM(Schema aSchema, byte[] aConfigText) throws XMLRepresentationException {
        schema = aSchema;
        root = getRootElement(aConfigText);
        // The name is checked after parsing, so a well-formed document with another root element
        // still fails with XMLRepresentationException.
        checkDocType(root);
    }
    private void checkDocType(Element rootElement) throws XMLRepresentationException {
        if (!DOCUMENT_TYPE.equals(rootElement.getName())) {
            throw new XMLRepresentationException("didn't get expected configuration document " + DOCUMENT_TYPE + " instead got: " + rootElement.getName());
        }
    }

    protected Element getRoot() {
        return root;
    }

    Enumeration objects() {
        return new ObjectEnumeration();
    }

    private class ObjectEnumeration implements Enumeration {
        /**
         * Index into the root's children; after scan() it points at the next element child or
         * equals the child count.
         */
        int i = 0;

        public boolean hasMoreElements() {
            scan();
            return i<root.getChildCount();
        }

        /**
         * Moves i past text and other non-element children, stopping at the first element or at
         * the end. Both hasMoreElements and nextElement call it, so either may be called first.
         */
        private void scan() {
            while (i < root.getChildCount()) {
                if (Element.ELEMENT == root.getType(i)) {
                    break;
                }
                i++;
            }
        }

        /**
         * Consumes the child at i. A child that cannot be turned into a ConfigObject is logged as
         * critical and comes back as null instead of raising an exception.
         */
        public Object nextElement() {
            scan();
            Element child = root.getElement(i++);
            try {
                return new ConfigObject(schema, child);
            }
            catch (XMLRepresentationException e) {
                critical(e);
                return null;
            }
        }

        private void critical(Exception e) {
            Log.critical("ObjectEnumeration", e);
        }
    }
}
