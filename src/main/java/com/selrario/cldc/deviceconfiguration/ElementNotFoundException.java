/*
 * Signals that a requested XML element is absent; it adds only a constructor that passes the
 * reason message to the parent XMLRepresentationException.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.XMLRepresentationException;

public class ElementNotFoundException extends XMLRepresentationException {

	public ElementNotFoundException(String reason) {
		super(reason);
	}


}
