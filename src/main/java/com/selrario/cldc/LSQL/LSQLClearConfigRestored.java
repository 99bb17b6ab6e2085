/*
 * Fixed LSQL update, tagged with the orchestrator origin, that sets the cluster config_restored
 * flag to 0.
 */
package com.selrario.cldc.LSQL;

public class LSQLClearConfigRestored extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        buffer.append(
                "<lsql><update origin='orchestrator'>"
                        + "<cluster><config_restored>0</config_restored></cluster>"
                        + "</update></lsql>");

    }

}
