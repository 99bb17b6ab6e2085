/*
 * Reads an object_changed notification and turns its content into a ConfigObject, using the given
 * schema.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.Schema;

import org.kxml2.kdom.Element;

public class LSQLObjectChanged {
 
     static final String TYPE = "object_changed";
     
     private Element root;
 
     
     LSQLObjectChanged(LSQLNotification notification) {
         this.root = notification.getRoot();
     }

    ConfigObject getObject(Schema schema) throws XMLRepresentationException {
        // Requires exactly one child node under the root; with no children or several, it throws
        // XMLRepresentationException instead of picking one.
        if ( root.getChildCount() == 1 ) {
            Element element = root.getElement(0);
            return new ConfigObject(schema, element);
        }
        throw new XMLRepresentationException("object_changed tag didn't have a single object as its content");
    }

}
