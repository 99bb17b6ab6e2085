/*
 * Fixed update from the orchestrator origin that sets the cluster locally-modified flag to 1.
 */
package com.selrario.cldc.LSQL;

public class LSQLSetLocallyModified extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        buffer.append("<lsql><update origin='orchestrator'>" + "<cluster><locally-modified>1</locally-modified></cluster>"
                + "</update></lsql>");
    }

}
