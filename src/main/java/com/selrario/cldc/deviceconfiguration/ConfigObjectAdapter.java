/*
 * Base for typed views over one ConfigObject. Subclasses such as ClusteredAP and DebugConfig
 * define field-name constants and call the protected accessors here. These forward every read and
 * write to the wrapped object, so changes made through a view land in that object.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.util.Log;

import java.util.Enumeration;

class ConfigObjectAdapter {

    protected String UNDEFINED_FIELD = ConfigObject.UNDEFINED_FIELD;

    private final ConfigObject object;

    ConfigObjectAdapter(ConfigObject anObject) {
        object = anObject;
    }

    /**
     * Logs each field at info level as type: name=value, in the order the wrapped object lists
     * them.
     */
    public void dump() {
        Enumeration names = object.fieldNames();
        String name, value;
        while (names.hasMoreElements()) {
            name = (String) names.nextElement();
            value = field(name);
            Log.info(object.typeName() + ": " + name + "=" + value);
        }
    }

    protected String field(String aName) {
        return object.field(aName);
    }

    protected void field(String aName, String aValue) {
        object.field(aName, aValue);
    }

    protected boolean booleanField(String aName) {
        return object.booleanField(aName);
    }

    protected void booleanField(String aName, boolean aValue) {
        object.booleanField(aName, aValue);
    }

    protected int intField(String aName) {
        return object.intField(aName);
    }

    protected void setNameAttribute(String aName) {
        object.setNameAttribute(aName);
    }

    protected String getNameAttribute() {
        return object.getNameAttribute();
    }

    ConfigObject getObject() {
        return object;
    }
}
