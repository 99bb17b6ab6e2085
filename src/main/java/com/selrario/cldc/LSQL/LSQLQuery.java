/*
 * Base for LSQL requests: subclasses write the query body and render the full XML document.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLBase;

public abstract class LSQLQuery extends XMLBase {

	abstract void appendQuery(StringBuffer buffer);

	abstract StringBuffer asXMLDocument();

}
