package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;

/**
 * An exception carried back to the caller of a service.
 */
public class ExceptionRecord extends GenericRecord {

    public static final String TYPE = "ExceptionRecord";

    public ExceptionRecord(Throwable t) {
        field("class", t.getClass().getName());
        field("message", null == t.getMessage() ? "" : t.getMessage());
    }

    public String typeName() {
        return TYPE;
    }
}
