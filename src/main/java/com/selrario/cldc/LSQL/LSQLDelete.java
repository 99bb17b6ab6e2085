/*
 * Builds an LSQL delete: an empty type element inside a delete tag with the orchestrator origin,
 * followed by the object's primary-key clause.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.deviceconfiguration.ConfigObject;

public class LSQLDelete extends LSQLObjectQuery {

    LSQLDelete(ConfigObject object) {
        super(object);
    }

    public void appendQuery(StringBuffer buffer) {
        openOriginTag(buffer, DELETE);
        openType(buffer);
        closeType(buffer);
        closeTag(buffer, DELETE);
        // The key clause comes after the closed delete tag but still inside the lsql wrapper that
        // asXMLDocument adds.
        appendPrimaryKey(buffer);
    }
    
    

}
