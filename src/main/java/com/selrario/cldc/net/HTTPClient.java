/*
 * Performs one blocking HTTP exchange per call. doRequest opens a plain socket to the request's
 * host and port, writes the serialized request, reads until the peer stops sending, and parses the
 * collected text into an HTTPResponse. The finally block closes the socket on every path. The
 * helpers also close it before rethrowing, which is harmless because close only acts while the
 * descriptor is open.
 */
package com.selrario.cldc.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HTTPClient {
	
	private static final int BLOCK_SIZE = 8192;
	
	public HTTPResponse doRequest(HTTPRequest request) throws IOException, MalformedHTTPMessageException, SocketException {
		
		Socket socket = new Socket();
		try {
			socket.connect(request.getHost(),Integer.parseInt(request.getPort()));
			sendRequest(request,socket);
			HTTPResponse response = new HTTPResponse(readResponse(socket));
			return response;
		} catch (SocketException e) {
			throw new IOException(e.getMessage());
		} finally {
			socket.close();
		}

	}
	
	private StringBuffer readResponse(Socket socket) throws IOException {
		try{
			byte[] buff = new byte[BLOCK_SIZE];
			StringBuffer response = new StringBuffer();
			int read = 0;
			do {
				// A read of 0 or less ends the loop. The request's Connection: close header makes
				// the server end the stream after the response.
				read = socket.read(buff, BLOCK_SIZE);
				if(read > 0){
					// ISO-8859-1 maps each byte to exactly one char, so HTTPResponse.getBody can
					// turn the body back into the same bytes.
					response.append(new String(buff,0,read,StandardCharsets.ISO_8859_1));
				}		
			} while(read > 0);

			return response;
		} catch (SocketException e) {
			socket.close();
			throw new IOException(e.getMessage());
		}	
	}

	private void sendRequest(HTTPRequest request, Socket socket) throws IOException, MalformedHTTPMessageException {
		try {
			byte[] buffer = request.getMessage().toString().getBytes();
			socket.write(buffer,buffer.length);
		} catch (SocketException e) {
			socket.close();
			throw new IOException(e.getMessage());
		}
	}
}
