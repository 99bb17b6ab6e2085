package com.selrario.cldc.net;

import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An HTTP Request 
 */
public class HTTPRequest extends HTTPMessage {
	
	private static final int DEFAULT_PORT = 80;
	private static final String METHOD_GET = "GET";
	private static final String HEADER_HOST = "Host";
	private static final String HEADER_CONNECTION = "Connection";
	private static final String HTTP_Version = "HTTP/1.1";

	private final String uri;
	private final String method; 
	
	private final Hashtable headers = new Hashtable();
	
	private final String[] requiredHeaders = new String[]{HEADER_HOST};
	
	public HTTPRequest(String uri) {
		this.method = METHOD_GET;
		this.uri = uri;
		// HTTPClient reads the response to end of stream, so the server is asked to close after it
		headers.put(HEADER_CONNECTION,"close");
	}

	public void setHost(String host) {
		headers.put(HEADER_HOST,host);
	}

	/**
	 * @return The text for tis request
	 * @throws MalformedHTTPMessageException
	 */
	public StringBuffer getMessage() throws MalformedHTTPMessageException {
		
		checkHeaders();
		
		StringBuffer output = new StringBuffer();
		appendRequestLine(output);
		appendHeaders(output);
		output.append(CRLF);
		
		return output;
	}
	
	private void debug(String message) {
		Log.debug("HTTPRequest" + message);
	}

	/**
	 * Check given headers are actually set
	 * @throws MalformedHTTPMessageException
	 */
	private void checkHeaders() throws MalformedHTTPMessageException {
		
		for(int i = 0 ; i < requiredHeaders.length ; i++) {
			String headerName = requiredHeaders[i];
			String headerValue = (String)headers.get(headerName);
			if(null == headerValue) NullHeader(headerName) ;
		}
	}

	/**
	 * Append headers to request output 
	 * @param output
	 * @throws MalformedHTTPMessageException
	 */
	private void appendHeaders(StringBuffer output) throws MalformedHTTPMessageException {
		
		Enumeration keys = headers.keys();
		
		while(keys.hasMoreElements()) {
			String headerName = (String)keys.nextElement();
			String headerValue = (String)headers.get(headerName); 
			
			if(headerValue == null) NullHeader(headerName);
			
			output.append(headerName).append(": ").append(headerValue).append(CRLF);
		}
	}

	/**
	 * @param header
	 * @throws MalformedHTTPMessageException
	 */
	private void NullHeader(String header) throws MalformedHTTPMessageException {
		throw new MalformedHTTPMessageException("header " + header + " is null");
	}
	
	/**
	 * Append request line to output
	 * @param output
	 */
	private void appendRequestLine(StringBuffer output) {
		output.append(method).append(" ").append(uri).append(" ").append(HTTP_Version).append(CRLF);
	}

	public String getHost() throws MalformedHTTPMessageException {
		
		String host = (String)headers.get(HEADER_HOST); 
		
		if(null == host) throw new MalformedHTTPMessageException("host header not set");
		
		return host;
	}
	
	public String getPort() {
		return ""+DEFAULT_PORT;
	}
}
