package com.selrario.cldc.net;

import com.selrario.cldc.util.Log;

import java.nio.charset.StandardCharsets;

public class HTTPResponse extends HTTPMessage {
	
	private final int status_end;
	private final int status_code;
	private final String response;
	
	public HTTPResponse(StringBuffer response) throws MalformedHTTPMessageException {
		this.response = new String(response);
		status_end =  Parse(this.response);
		status_code = findStatusCode();
	}

	private int Parse(String response) throws MalformedHTTPMessageException {
		int end = response.indexOf(CRLF);
		if(end < 0) {
			throw new MalformedHTTPMessageException("couldn't find end of status line");
		}
		return end;
	}

	private void debug(String message) {
		Log.debug("HTTPResponse",message);
	}

	public int getStatusCode() {
		return status_code;
	}
	
	private int findStatusCode() throws MalformedHTTPMessageException {
		int statusCodeFrom = response.indexOf(' ');
		int statusCodeTo =   response.indexOf(' ',statusCodeFrom+1);
		
		if(statusCodeFrom < 1 || statusCodeTo < 1 || statusCodeFrom >= statusCodeTo) {
			throw new MalformedHTTPMessageException("couldn't find status code");	
		}
		return Integer.parseInt(response.substring(statusCodeFrom+1,statusCodeTo));
	}
	
	public byte[] getBody() throws MalformedHTTPMessageException {
		// Now find the start of the body. Look for the CRLFCRLF first, and if we don't find it look for
		// LFLF and if that isn't there either then the data must have been truncated and we can't really
		// mangle it.
		int startPos = status_end + CRLF.length() ;
		int bodyStart = response.indexOf(CRLF + CRLF, startPos);
		if(bodyStart >= 0) {
			bodyStart += CRLF.length()*2;
		} else {
			bodyStart = response.indexOf(LF + LF, startPos);
			if(bodyStart < 0) throw new MalformedHTTPMessageException("couldn't find end of headers ");
			bodyStart += LF.length()*2; 
		}
		return response.substring(bodyStart).getBytes(StandardCharsets.ISO_8859_1);
	
	}

	public String getStatusLine() {
		return response.substring(0,status_end);
	}
	
}
