package com.selrario.cldc.net;

import com.selrario.cldc.util.Log;

/**
        UnixDatagramSocket class provides a datagram socket implementation in the spirit 
        of the Berkeley socket capabilities on Unix/Unix type systems.  It binds the socket 
        to a name on the local machine and receives packets sent to that name.  
        It does not support multicast.
 */
public class UnixDatagramSocket
       extends SocketBase
       implements DatagramSocket {
	
	/** logging message caption */
	private static final String MODULE = "UnixDatagramSocket";
		
	/** field which contains default destination address which we can use if not sent as an arg */
	private String defaultDestination = null;
	
	/**
	 * DatagramSocket constructor.  Create a datagram, bind it to a local name and
	 * remember a default destination for send().
	 */
	
	public UnixDatagramSocket(String myName, String destName)
		   throws SocketException {
		// The other constructor binds first. If the bind fails it throws, so the default
		// destination is never stored.
		this(myName);
		this.defaultDestination = destName;
	}
	/**
	 * DatagramSocket constructor.  Create a datagram and bind it to a local name.
	 */
	public UnixDatagramSocket(String myAddrStr)
		   throws SocketException {
        
	    // The native socket state must exist first, because its sd is the handle nativeLocalBind
	    // binds.
	    constructUnixDomainDatagram();
	    try { 
	        int errCode = 0;
            errCode = nativeLocalBind(this.sd, myAddrStr);
	        if (errCode != 0) {
                // The socket is closed before throwing, since the caller never receives the object
                // and could not close it.
                close();
                throw new SocketException("couldn't bind datagram socket to local name " + myAddrStr + " err=" + errCode);
            }
        } catch (NullPointerException theNPE) {
            // Any NullPointerException in the bind path goes to exitOnNullPointer instead of
            // reaching the caller.
            exitOnNullPointer(theNPE);
	    }
	}
     
    /**
     * send a datagram in this socket.  This implementation of send differs
     * from that for inet sockets in that we explicitly provide a destination.
     * @param theData byte array only an appropriate length (byte []len)
	 * representing the packet to send
     * @param theDestAddress String of the address to which we're sending the packet
     * @return result of the call, should be the same as the packet size
     *         datagrams are unreliable and unordered so just because we say the packet was 
     *         sent, doesn't mean it got through
     * @exception SocketException the socket is closed or the send failed
     */
    
    public int sendTo(byte[] theData, String theDestAddress)
	    throws SocketException {
	    try { 
		    int result = 0;
			// Zero-length payloads are rejected before the native call. A null array throws here
			// and goes to the NullPointerException handler.
			if (theData.length < 1) {
				throw new SocketException("cannot send a datagram of size "+theData.length);
			}
			
			try {
				checkOpen();
			} catch (SocketException e) {
				throw new SocketException("datagram socket no longer open: "+
						theDestAddress + " errno is: "+-result);
			}
			
			// A negative result is an error code, reported negated: a result of -13 is logged as
			// 13.
			result = nativeLocalSendTo(this.sd,theDestAddress,theData,theData.length);
			
			if (result < 0) {
				throw new SocketException("couldn't send datagram to address: "+theDestAddress+" errno is: "+-result);
			}
			return result;
	    } catch (NullPointerException theNPE) {
            exitOnNullPointer(theNPE);
	    }
	    
	    // Reached only if exitOnNullPointer returns.
	    return 0;
    }
    
	/**
	 * receiveFrom.  The unix domain datagram socket does not 
	 * indicate where the user comes from.
	 * @param buf a byte array of the appropriate length (len(buf)) to receive 
	 *        the packet
	 * @return Result of the read; the low 16 bits hold the length of the packet.  
	 *         This could be 0 for a NULL datagram, we don't consider it a close.
	 *         If the low 16 bits are negative the read failed and an exception 
	 *         is thrown.
	 * @exception SocketException the socket is closed or the read failed
	 */

	public long receiveFrom(byte[] buf) 
		throws SocketException {
	    int len = buf.length;
        try { 
	    	long result = 0L;
		    short len16bits = -1;
			
		    // The loop ends either with a non-negative length or by throwing, so a failed read is
		    // never retried.
		    while (len16bits < 0) {
                checkOpen();
                result = nativeLocalReceiveFrom(this.sd,buf,len);
                // Only the low 16 bits, taken as signed, are the length. The full long, upper bits
                // included, is returned to the caller.
                len16bits = (short) result;

                if (len16bits < 0) {
					String s = "error during read in receiveFrom:" + - len16bits;
					throw new SocketException(s);
		       }
			}
		
			// A zero-length datagram is valid and returned normally; it does not mean the socket
			// closed.
			if (0 == len16bits) {
                Log.debug(MODULE,"NULL datagram ");
			}
			return result;
	    } catch (NullPointerException theNPE) {
           exitOnNullPointer(theNPE);
	    }
	    return 0L;
	}
	
	public Datagram receive(byte[] buf) 
	    throws SocketTimeoutException, SocketException {
	    try { 
			// The same signed low 16 bits that receiveFrom treats as the packet length.
			short packetLength = (short) receiveFrom(buf);
			Datagram theTemp = new Datagram(buf,packetLength);
			return theTemp;
	    } catch (NullPointerException theNPE) {
            exitOnNullPointer(theNPE);
	    }
	    return null;
	}
	
	public void send(Datagram datagram) throws SocketException {
		// Only the two-argument constructor sets a default destination. Otherwise send always
		// throws.
		if (this.defaultDestination != null) {
			sendTo(datagram.getData(),this.defaultDestination);
		} else {
			throw new SocketException("send called with default destination not set");
		}
	}
}
