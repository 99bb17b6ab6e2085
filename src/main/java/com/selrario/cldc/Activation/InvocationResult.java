package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermembership.InvocationFailureException;

import java.util.Enumeration;

/**
 * The records that a call returns; an ExceptionRecord among them tells of a failure.
 */
public class InvocationResult extends RecordCollection {

    public static final String TYPE = "InvocationResult";

    public InvocationResult() {
    }

    public InvocationResult(byte[] xml) throws XMLRepresentationException {
        super(xml);
    }

    public String typeName() {
        return TYPE;
    }

    /**
     * @return the failure the result holds, or null
     */
    public InvocationFailureException getException() {
        for (Enumeration e = records().elements(); e.hasMoreElements();) {
            GenericRecord r = (GenericRecord) e.nextElement();
            if (r.typeName().equals(ExceptionRecord.TYPE)) {
                return new InvocationFailureException(r.stringField("class") + ": "
                        + r.stringField("message"));
            }
        }
        return null;
    }
}
