/*
 * Carries a call to Activator. A client builds one from a class and a method name; the server
 * parses one from received bytes, then uses className to find the service and methodName to pick
 * the method in doMethod.
 */
package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;

/**
 * A call of a service's method: fields class, method and one per parameter.
 */
public class InvocationMessage extends GenericRecord {

    public static final String TYPE = "InvocationMessage";

    public InvocationMessage(String className, String methodName) {
        field("class", className);
        field("method", methodName);
    }

    /**
     * Bad XML raises XMLRepresentationException, which invoke turns into an ExceptionRecord.
     */
    public InvocationMessage(byte[] xml) throws XMLRepresentationException {
        makeFromXMLRecord(new XMLRecord(xml));
    }

    public String typeName() {
        return TYPE;
    }

    public String className() {
        return field("class");
    }

    public String methodName() {
        return field("method");
    }
}
