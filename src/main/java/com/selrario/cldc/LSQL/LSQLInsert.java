/*
 * Builds an LSQL insert: the object's type element, holding each writable field, inside an insert
 * tag with the orchestrator origin.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.deviceconfiguration.ConfigObject;

public class LSQLInsert extends LSQLObjectQuery {

    public LSQLInsert(ConfigObject object) {
        super(object);
    }

    public void appendQuery(StringBuffer buffer) {
        openOriginTag(buffer, INSERT);
        openType(buffer);
        appendFields(buffer);
        closeType(buffer);
        closeTag(buffer, INSERT);        
    }

}
