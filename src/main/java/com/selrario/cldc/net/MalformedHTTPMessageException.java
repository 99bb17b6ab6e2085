/*
 * Checked exception thrown when HTTP request or response text lacks a required part.
 */
package com.selrario.cldc.net;

public class MalformedHTTPMessageException extends Exception {
	
	public MalformedHTTPMessageException(String reason){
		super(reason);	
	}
	
}
