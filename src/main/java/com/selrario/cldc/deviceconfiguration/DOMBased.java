/*
 * Base for objects backed by a kXML element tree. Subclasses supply the root, and this class
 * serializes it to text and finds or creates direct element children by name. It also offers an
 * abstract enumeration over the root's children, which subclasses specialize by deciding per
 * position what matches and what is returned.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.XMLOutputBase;
import com.selrario.cldc.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public abstract class DOMBased extends XMLOutputBase {

    protected abstract Element getRoot();

    /**
     * If serialization fails, the error is logged and whatever bytes were written so far are still
     * appended to the buffer.
     */
    public void appendAsXML(StringBuffer aStringBuffer) {
        Element root = getRoot();
        XmlSerializer s = new KXmlSerializer();

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            s.setOutput(o, getEncoding());
            root.write(s);
            s.flush();
            o.flush();
        }
        catch (IOException e) {
            Log.critical("DOMBased", e);
        }

        aStringBuffer.append(new String(o.toByteArray()));
    }

    /**
     * Returns the first element child whose tag name equals aName, skipping text and other
     * non-element children. No match raises ElementNotFoundException.
     */
    protected Element findObject(String aName) throws ElementNotFoundException {
        for (int i = 0; i < getRoot().getChildCount(); i++) {
            if (getRoot().getType(i) == Element.ELEMENT) {
                Element element = getRoot().getElement(i);
                if (element.getName().equals(aName)) {
                    return element;
                }
            }
        }
        throw new ElementNotFoundException("Couldn't find an object of type " + aName + " in config ");

    }

    /**
     * The new element has an empty namespace and is appended as the root's last child.
     */
    public Element createElement(String aName) {
        Element element = getRoot().createElement("", aName);
        getRoot().addChild(Element.ELEMENT, element);
        return element;
    }

    /**
     * hasMoreElements leaves i on the next matching position, and nextElement returns result(i)
     * and moves past it. Both scan the same way, so nextElement also works without a prior
     * hasMoreElements call and throws NoSuchElementException at the end.
     */
    abstract protected class DOMEnumeration implements Enumeration {

        int i = 0;

        public boolean hasMoreElements() {
            Element root = getRoot();
            while (i < root.getChildCount()) {
                if (found(i)) {
                    return true;
                }
                i++;
            }
            return false;
        }

        abstract boolean found(int aPosition);

        abstract Object result(int aPosition);

        public Object nextElement() {
            while (i < getRoot().getChildCount()) {
                if (found(i)) {
                    return result(i++);
                }
                i++;
            }
            throw new NoSuchElementException("no more elements");
        }
    }
}
