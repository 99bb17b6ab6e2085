/*
 * Parses one received notification record into an XML root element. The tag name gives the
 * notification type and the origin attribute says which side made the change.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLBase;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.util.Log;

import org.kxml2.kdom.Element;

public class LSQLNotification extends XMLBase {

	public static String CONF_CHANGED = "conf_changed";
	public static String ORIGIN_ATTRIBUTE = "origin";

	private final Element root;
	
	
	public LSQLNotification(byte[] incoming) throws XMLRepresentationException {
		root = getRootElement(incoming);
	}

	public String typeName() {
		return root.getName();
	}
	
	public String origin() {
		// A missing origin attribute yields an empty string, so callers can compare it without a
		// null check.
		String value = root.getAttributeValue("", ORIGIN_ATTRIBUTE);
		if ( value == null )
			return "";
		else
			return value;
	}

	Element getRoot() {
		return root;
	}

	public void debug(String string) {
		Log.debug("LSQLNotification", string);
	}

}
