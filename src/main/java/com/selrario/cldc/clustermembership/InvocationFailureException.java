/*
 * Checked exception for failed remote invocations; the XML constructor keeps only the parse
 * error's message.
 */
package com.selrario.cldc.clustermembership;

import com.selrario.cldc.DataPath.XMLRepresentationException;

public class InvocationFailureException extends Exception {
	public InvocationFailureException(XMLRepresentationException xre) {
		super(xre.getMessage());
	}
	
	public InvocationFailureException(String message) {
		super(message);
	}
}
