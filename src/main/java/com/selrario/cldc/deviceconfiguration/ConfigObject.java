/*
 * One configuration record: a typed, optionally named set of string fields held by the inherited
 * GenericRecord, plus the Schema that decides which fields are shared across the cluster or
 * written locally. Records are read from XML elements and compared with differencesFrom to produce
 * a FieldChanges2. They are changed in place from such a change set by updateFrom. The primary key
 * is fetched from the schema on first use and then cached.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.kdom.Element;

public class ConfigObject extends GenericRecord implements HasPrimaryKey {

    public static String UNDEFINED_FIELD = "";
    private final Schema schema;
    private String type;
    private String name;
    private PrimaryKey primaryKey;

    ConfigObject(Schema aSchema) {
        schema = aSchema;
    }

    /**
     * Fields are copied from the element by makeFromXMLRecord. The type name and name attribute
     * are kept separately for startTag and for primary key lookup.
     */
    public ConfigObject(Schema aSchema, Element e) throws XMLRepresentationException {
        XMLRecord r = new XMLRecord(e);
        makeFromXMLRecord(r);
        type = r.typeName();
        name = r.getNameAttribute();
        schema = aSchema;
    }

    public boolean isShared() {
        return schema.isShared(type);
    }

    /**
     * Records without a name attribute get a plain opening tag with only the type name.
     */
    protected void startTag(StringBuffer aStringBuffer) {
        if (null != name) {
            openNameTag(aStringBuffer, typeName(), name);
        }
        else {
            openTag(aStringBuffer, typeName());
        }
    }

    /**
     * Does nothing, so no type check is made on records read from XML.
     */
    protected void checkType(XMLRecord r) {
    }

    public String field(String aFieldName) {
        return super.field(aFieldName);
    }

    public String typeName() {
        return type;
    }

    /**
     * Applies a change set in two passes that share updatedFields. First, every field this record
     * already has is overwritten from the change set. Then fields the change set lists but this
     * record lacked are added. The name is replaced only if the source object has one.
     */
    public synchronized void updateFrom(FieldChanges2 aChangeSet) {
        Hashtable updatedFields = new Hashtable();
        deleteAndUpdateFields(aChangeSet, updatedFields);
        addMissingFields(aChangeSet, updatedFields);
        setNameAttribute(aChangeSet.object().getNameAttribute());
    }

    private void addMissingFields(FieldChanges2 aChangeSet, Hashtable updatedFields) {
        Enumeration fieldNames = aChangeSet.fieldNames();
        while (fieldNames.hasMoreElements()) {
            String fieldName = (String) fieldNames.nextElement();
            if (!updatedFields.containsKey(fieldName)) {
                field(fieldName, aChangeSet.field(fieldName));
            }
        }
    }

    private void deleteAndUpdateFields(FieldChanges2 aChangeSet, Hashtable updatedFields) {
        // fieldNames() returns a copied list, so writing fields inside this loop does not disturb
        // the enumeration.
        Enumeration fieldNames = fieldNames();
        while (fieldNames.hasMoreElements()) {
            String fieldName = (String) fieldNames.nextElement();
            // The change set must supply a non-null value for every existing field, since equals
            // is called on it. Only differing values are written, but every name is recorded so
            // addMissingFields skips it.
            String value = aChangeSet.field(fieldName);
            if (!value.equals(field(fieldName)))
                field(fieldName, value);
            updatedFields.put(fieldName, fieldName);
        }
    }

    public boolean sameType(ConfigObject o) {
        return typeName().equals(o.typeName());
    }

    public String getNameAttribute() {
        return name;
    }

    /**
     * Null is ignored, so a name once set can be replaced but never cleared.
     */
    protected void setNameAttribute(String aName) {
        if (null != aName) {
            name = aName;
        }
    }

    /**
     * Lists every field of this record that anX lacks or holds with another value, limited by
     * includeField; fields only anX has are not listed. Example: this has a=1 and b=2, anX has
     * a=1, b=3 and c=4; only b is added, if the schema includes it.
     */
    public FieldChanges2 differencesFrom(ConfigObject anX, boolean shareAndLocal) {
        Enumeration myFieldNames = fieldNames();
        FieldChanges2 changes = new FieldChanges2(this);
        while (myFieldNames.hasMoreElements()) {
            String fieldName = (String) myFieldNames.nextElement();
            if (!anX.hasField(fieldName)) {
                if (includeField(fieldName, shareAndLocal)) {
                    changes.addField(fieldName);
                }
            }
            else {
                if (!field(fieldName).equals(anX.field(fieldName))) {
                    if (includeField(fieldName, shareAndLocal)) {
                        changes.addField(fieldName);
                    }
                }
            }
        }
        return changes;
    }


    /**
     * A field counts when the schema shares it, or, with shareAndLocal true, when the schema
     * writes it locally.
     */
    private boolean includeField(String aField, boolean shareAndLocal) {
        return schema.isShared(typeName(), aField) || (shareAndLocal && schema.writeLocally(typeName(), aField));
    }

    public boolean hasNameAttribute() {
        return null != getNameAttribute();
    }

    /**
     * Copies the names into a new Vector so callers may add or change fields while enumerating.
     */
    public Enumeration fieldNames() {
        Vector names = new Vector();
        Enumeration e = super.fieldNames();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        return names.elements();
    }

    /**
     * The key is cached after the first call, so a later setType does not change it.
     */
    public synchronized PrimaryKey primaryKey() {
        if (null == primaryKey) {
            primaryKey = schema.getPrimaryKey(this);
        }
        return primaryKey;
    }

    public synchronized Object keyValue() {
        PrimaryKey key = primaryKey();
        return key.value(this);
    }

    public boolean sharesField(String aField) {
        return schema.isShared(typeName(), aField);
    }

    /**
     * Same test as includeField with shareAndLocal set: shared fields plus fields the schema
     * writes locally.
     */
    public boolean writeField(String aField) {
        return sharesField(aField) || schema.writeLocally(typeName(), aField);
    }

    public boolean isNull() {
        return false;
    }

    public void setType(String type) {
        this.type = type;
    }

}
