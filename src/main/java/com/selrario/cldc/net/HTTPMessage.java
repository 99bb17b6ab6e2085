package com.selrario.cldc.net;

/**
 * Super class for HTTPRequest and HTTPResponse
 */
public class HTTPMessage {
	protected static final String CRLF = "\r\n";
	protected static final String LF = "\n";
}
