/*
 * Builds the subscription request the message receiver sends: the XML document start, then a
 * notify element whose text is conf_change.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLBase;

public class LSQLNotifyConfChangeMessage extends XMLBase {

	private static final String NOTIFY = "notify";
	private static final String CONF_CHANGE = "conf_change";

	public LSQLNotifyConfChangeMessage() {
		super();
	}

	public StringBuffer asXMLDocument() {
		StringBuffer result;
		result = new StringBuffer();
		appendDocumentStart(result);
		openTag(result,NOTIFY);
		result.append(CONF_CHANGE);
		closeTag(result,NOTIFY);
		return result;
	}
	
}
