/*
 * Queries with a fixed body: the document is the XML start followed by exactly what appendQuery
 * writes, which already includes the lsql wrapper.
 */
package com.selrario.cldc.LSQL;

public abstract class LSQLSimpleQuery extends LSQLQuery {

    public StringBuffer asXMLDocument() {
        StringBuffer result;
        result = new StringBuffer();
        appendDocumentStart(result);
        appendQuery(result);
        return result;
    }

}
