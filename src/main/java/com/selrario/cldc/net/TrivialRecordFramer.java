/*
 * Frames records on a stream socket with a single NUL byte after each one. sendRecord writes the
 * payload, then the terminator. receiveRecord reads 1024-byte chunks and keeps read and next
 * across calls, so bytes after one terminator become the start of the next record.
 */
package com.selrario.cldc.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TrivialRecordFramer {
	
	final Socket socket;
	
	static final byte TERMINATOR_CHAR = 0; // NUL
	static final byte terminator[] = new byte[] {TERMINATOR_CHAR} ; // TERMINATOR_CHAR
	
	final ByteArrayOutputStream in = new ByteArrayOutputStream();
	
	byte[] buffer;
	
	int read;
	
	int next; 

	public TrivialRecordFramer(Socket socket) {
		this.socket = socket;
		buffer = new byte[1024];
		read = 0;
		next = 0;
	}
	
	public void sendRecord(byte[] snd) throws SocketException {
		socket.write(snd,snd.length);
		socket.write(terminator,terminator.length);
	}

	public byte[] receiveRecord() throws SocketException, IOException {
		
		synchronized(in) {
			
			boolean reading = false;
			try {
				while(true) {
					
					// Refills only after every buffered byte has been consumed.
					if( next >= read ) {
						read = socket.read(buffer, buffer.length);
						next = 0;
					}
					if(!reading) reading = true;
					
					if( next < read ) {
						int pos = next;
						while(pos < read && buffer[pos] != TERMINATOR_CHAR) pos++;
						
						in.write(buffer,next,pos - next);
						// Steps past the terminator. If none was found, pos equals read and next
						// becomes read + 1, which still triggers a refill on the next pass.
						next = pos +1;
						
						if( pos < read ) {
							return in.toByteArray();
						}
					}
				}
			}finally{
				// Clears the accumulator on return and on exception, so a failed read discards the
				// partial record.
				in.reset();
			}
		}
	}
	
}
