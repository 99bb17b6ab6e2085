/*
 * Fixed LSQL update from the orchestrator origin that resets the cluster locally-modified flag to
 * 0.
 */
package com.selrario.cldc.LSQL;

public class LSQLClearLocallyModified extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        buffer.append(
                "<lsql><update origin='orchestrator'>"
                + "<cluster><locally-modified>0</locally-modified></cluster>"
                + "</update></lsql>"
         );
    }

}
