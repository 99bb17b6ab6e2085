package com.selrario.cldc.LSQL;

public class LSQLClearConfigRestored extends LSQLSimpleQuery {

    public void appendQuery(StringBuffer buffer) {
        // Carries origin orchestrator, the value LSQLMessageReceiver filters out of notifications.
        buffer.append(
                "<lsql><update origin='orchestrator'>"
                        + "<cluster><config-restored>1</config-restored></cluster>"
                        + "</update></lsql>");

    }

}
