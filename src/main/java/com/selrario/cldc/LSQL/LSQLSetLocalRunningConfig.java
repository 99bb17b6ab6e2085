/*
 * Fixed update tagged with the orchestrator origin that sets the config startup field to running.
 */
package com.selrario.cldc.LSQL;

public class LSQLSetLocalRunningConfig extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        buffer.append("<lsql><update origin='orchestrator'>" + "<config><startup>running</startup></config>"
                + "</update></lsql>");
    }

}
