/*
 * Fixed update that sets config startup to running, sent without an origin attribute.
 */
package com.selrario.cldc.LSQL;

public class LSQLSetRunningConfig extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        buffer.append("<lsql><update>" + "<config><startup>running</startup></config>"
                + "</update></lsql>");

    }

}
