/*
 * Wraps a native SSL connection handle created from an SSLSessionContext. Reads, writes,
 * handshakes and key queries each run the native call between enterLock and exitLock, so a close
 * that arrives mid-operation is deferred until the last caller leaves. read and write0 retry on
 * the negated want-read and want-write codes, sleeping 100 ms between tries, and turn deadlines or
 * zero results into SocketTimeoutException. In most operations a NullPointerException is logged
 * and ends the process instead of reaching the caller.
 */
package com.selrario.cldc.ssl;

import com.selrario.cldc.net.SSLSocket;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.SocketTimeoutException;
import com.selrario.cldc.util.DateUtil;
import com.selrario.cldc.util.Log;

public class SSL
{
    static { System.loadLibrary("cldcnative"); }
    /**
     * Zero means not created or already closed, and enterLock refuses to start an operation while
     * it is zero.
     */
    protected int ssl = 0;
    protected SSLSessionContext ctx;

    public static final int SSL_FILETYPE_PEM = 1;
    /**
     * The native read and write report these codes negated, -2 and -3, to ask for another try.
     */
    public static final int SSL_ERROR_WANT_READ = 2;
    public static final int SSL_ERROR_WANT_WRITE = 3;

    // largest block handed to the native write in one call
    private static final int WRITE_BUF_SIZE = 4 * 1024;

    /**
     * number of operations currently holding the ssl context
     */    
    private int count = 0;
   
    /**
     * lock for protecting the count and the close
     */   
    private Object lock = new Boolean(true);
   
    /**
     * Flag to indicate that we want to close the ssl object
     */
    private boolean closeMe = false;
    
    public static final boolean encrypt = true;
    
    /**
     * Timeout for networking operations
     */
    long timeout = 30000;
    
    /**
     * Create the ssl object from a session context
     * @param ctx
     */
    public SSL(SSLSessionContext ctx)
    {
    	// A null ctx throws here, so the process exits through exitOnNullPointer rather than
    	// returning a half-built object.
    	try {
	        this.ctx = ctx;
	        ssl = createSSL(ctx.getContextPtr());
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    }
    
    /**
     * set timeout value
     * @param tout  timeout in milliseconds
     */
    public void setTimeout(long tout) {
        timeout = tout;
    }
    
    /**
     * returns end time
     * @return  end time in milliseconds
     */
    private long endTime() {
        // For example, now at 1000 with timeout 30000 gives 31000. Callers take it once before
        // their loop, so retries do not push the deadline back.
        return DateUtil.now()+timeout; 
    } 
   
    /**
     * lock the ssl context
     * @throws SocketException
     */
    private final void enterLock() throws SocketException {
        synchronized(lock) {
            // Once close has been requested, no new operation can raise count, so count only falls
            // until the deferred close fires.
            if (0 == ssl || closeMe)
                throw(new SocketException("socket closed"));
            count++;
        }
    }

    /**
     * unlock the ssl context
     * @throws SocketException
     */
    private void exitLock() throws SocketException {
        synchronized(lock) {
            count--;
            // The last operation to leave after a deferred close does the close itself and then
            // throws. That exception replaces the result of its native call, so its caller sees a
            // closed socket.
            if (closeMe && 0 == count) {
                actualClose();
                throw(new SocketException("socket closed"));
            }   
        }
    }

    public int read(SSLSocket sock, byte [] data, int size) throws SocketException
    {
    	try{
	    	int ret = 0;
	    	long endTime = endTime();
	    	
	    	// Each try holds the lock only around the native call, so a close can take effect
	    	// between tries.
	    	while (true) {
	    		enterLock();
	    		try {
				    sock.checkOpen();
				    // timeout is also passed to the native read, in milliseconds.
				    ret = read(ssl, data, size, (int)timeout);
			    } finally {
			    	exitLock();
			    }
		    
			    // -3: retry without deadline, -2: retry until the timeout expires
			    if (-SSL_ERROR_WANT_WRITE == ret) {
			        try {Thread.sleep(100);} catch (Exception e) {}
			    } else if (0 == ret) {
			        throw(new SocketTimeoutException("timed out in SSL read"));
			    } else if (-SSL_ERROR_WANT_READ == ret) {
			        // For example, with timeout 30000, repeated -2 results give up about 30 s
			        // after the call began; the check runs between 100 ms sleeps.
			        if (DateUtil.now() > endTime)
			    		throw(new SocketTimeoutException("timed out in SSL read (libssl)"));
			    	try {Thread.sleep(100);} catch (Exception e) {}
			    } else {
			    	// Positive counts, and negative codes other than -2 and -3, leave the loop and
			    	// are returned as they are.
			    	break;
			    }
			}
			return ret;
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	// Reached only if exitOnNullPointer returns.
    	return 0;
    }
    /**
     * write data to ssl engine
     * @param sock
     * @param data
     * @param size
     * @return  number of bytes written
     * @throws SocketException
     */
    public int write(SSLSocket sock, byte [] data, int size) throws SocketException
    {
    	// Writes of up to 4096 bytes go straight through without copying.
    	if (size <= WRITE_BUF_SIZE)
    		return write0(sock, data, size);

    	byte [] buf = new byte[WRITE_BUF_SIZE];
    	int offset = 0;
    	// For example, size 10000 sends blocks of 4096, 4096 and 1808. offset and num move by the
    	// count write0 reports, so a short write is re-sent from where it stopped.
    	for (int num = size; num > 0;) {
    		int blockSize = num > WRITE_BUF_SIZE ? WRITE_BUF_SIZE : num;
    		System.arraycopy(data, offset, buf, 0, blockSize);
    		int ret = write0(sock, buf, blockSize);
    		// A non-positive result is returned at once, without the bytes already sent by earlier
    		// blocks.
    		if (ret <= 0)
    			return ret;
    		offset += ret;
    		num -= ret;
    	}
    	return size;
    }

    /**
     * write data to ssl engine
     * @param sock
     * @param data
     * @param size
     * @return  number of bytes written
     * @throws SocketException
     */
    private int write0(SSLSocket sock, byte [] data, int size) throws SocketException
    {
    	try{
	    	int ret = 0;
	    	long endTime = endTime();

	    	// The retry roles of -2 and -3 are the reverse of those in read.
	    	while (true) {
	    		enterLock();
	    		try {
	    			sock.checkOpen();
	    			ret = write(ssl, data, size);
	    		} finally {
	    			exitLock();
	    		}
	
	    		// -2: retry without deadline, -3: retry until the timeout expires
	    		if (-SSL_ERROR_WANT_READ == ret) {
			    	try {Thread.sleep(100);} catch (Exception e) {}
	    		} else if (-SSL_ERROR_WANT_WRITE == ret) {
			        if (DateUtil.now() > endTime)
			            throw(new SocketTimeoutException("timed out in SSL write (libssl)"));
			    	try {Thread.sleep(100);} catch (Exception e) {}
				} else {
					// Any other result leaves the loop, including zero and negative codes other
					// than -2 and -3.
					break;
				}
	    	}
	    	// Zero becomes a timeout exception; other negative codes are returned to the caller.
	    	if (0 == ret)
	    		throw(new SocketTimeoutException("timed out in SSL write"));
	    	return ret;
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	return 0;
    }

    /**
     * Sends the path bytes with the string's length and returns the native result unchanged. 1 is
     * the value that SSLSessionContext treats as success.
     */
    public int useRSAPrivateKey(String f, int type) throws SocketException
    {
    	try {
	    	enterLock();
	    	try {
	            return useRSAPrivateKey(ssl, f.getBytes(), f.length(), type);
	    	} finally {
	    		exitLock();
	    	}
    	} catch(NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	return 0;
    }
    
    /**
     * Same pattern as useRSAPrivateKey, but loads a certificate file.
     */
    public int useCertificateFile(String f, int type) throws SocketException
    {
    	try {
	    	enterLock();
	    	try {
	            return useCertificateFile(ssl, f.getBytes(), f.length(), type);
	    	} finally {
	    		exitLock();
	    	}
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	return 0;
    }

    /**
     * the actual code to close the ssl context
     */
    private final void actualClose() {
    	try {
	        // Clears the field before the native close, inside the lock held by close or exitLock,
	        // so enterLock rejects any new work while the handle is released.
	        int s = ssl;
	        ssl = 0;
	        close(s);
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    }

    /**
     * close the current ssl context
     */
    public void close()
    {
        synchronized(lock) {
            // With nothing in flight the handle closes now; otherwise closeMe makes the last
            // exitLock close it.
            if (0 == count)
                actualClose();
            else
                closeMe = true;
        }
    }

    public int getError(int errCode) throws SocketException
    {
        enterLock();
        try {
            // Hands a result code to the native error lookup and returns its answer. Unlike most
            // methods here, a NullPointerException is not caught.
            return getError(ssl, errCode);
        } finally {
            exitLock();
        }
    }

    public byte [] getMasterKey() throws SocketException
    {
        enterLock();
        try {
            byte [] s;
            // The native size query sets the buffer size, so the key length follows the session
            // rather than a fixed constant.
            s = new byte[getMasterKeySize(ssl)];
            getMasterKey(ssl, s, s.length);
            return s;
        } finally {
            exitLock();
        }
    }

    public byte [] getClientRandom() throws SocketException {
    	try {
	        enterLock();
	        try {
	            byte [] s;
	            // getRandomSize takes no handle, so client and server random buffers always have
	            // the same size.
	            s = new byte[getRandomSize()];
	            getClientRandom(ssl, s, s.length);
	            return s;
	        } finally {
	            exitLock();
	        }
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	// An empty array is returned only if exitOnNullPointer returns.
    	return new byte[0];
    }

    public byte [] getServerRandom() throws SocketException {
    	try {
	        enterLock();
	        try {
	            byte [] s;
	            s = new byte[getRandomSize()];
	            getServerRandom(ssl, s, s.length);
	            return s;
	        } finally {
	            exitLock();
	        }
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	return new byte[0];
    }

    public void getRecvSendKeys(byte [] recvKey, byte [] sendKey) 
        throws SSLParameterException, SocketException {
        // Both buffers must be exactly 32 bytes. A zero handle raises SSLParameterException here,
        // before enterLock could raise SocketException.
        if (32 != recvKey.length || 32 != sendKey.length || 0 == ssl)
            throw(new SSLParameterException());
        enterLock();
        try {
            getRecvSendKeys(ssl, recvKey, sendKey);
        }
        finally {
            exitLock();
        }
    }
        
    public boolean setFd(int fd) throws SocketException
    {
    	try {
	        enterLock();
	        try {
	            // A native result of 1 means success; any other result gives false.
	            return (1 == setFd(ssl, fd));
	        } finally {
	            exitLock();
	        }
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	return false;
    }

    public void accept() throws SocketException
    {
    	try {
	    	int ret;
	        enterLock();
	        try {
	            ret = accept(ssl);
	        } finally {
	            exitLock();
	        }
	        // Any result other than 1 fails the handshake, with the native code in the message.
	        if (1 != ret)
	            throw(new SocketException("SSL accept error: "+ret));
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    }

    public boolean connect() throws SocketException
    {
    	try {
	    	int ret;
	        enterLock();
	        try {
	            ret = connect(ssl);
	        } finally {
	            exitLock();
	        }
	        if (1 != ret) {
	            throw(new SocketException("SSL connect error: "+ret));
	        }
	        return true;
    	} catch (NullPointerException e) {
    		exitOnNullPointer(e);
    	}
    	// Failures throw, so false appears only after exitOnNullPointer returns.
    	return false;
    }
    
    /**
     * exit the app when a null pointer occurs
     * @param e the NullPointerException
     */
    private void exitOnNullPointer(NullPointerException e) {
    	try {
    		Log.emergency("SocketBase", e);
    	} finally {
    		// The exit sits in finally, so the process ends with status 1 even if logging throws.
    		System.exit(1);
    	}
    }
    
    /**
     * Takes the context pointer and returns the native handle that the constructor stores in ssl.
     */
    private native int createSSL(int context);

    private native int accept(int c);
    
    private native int connect(int c);
    
    private native int read(int c, byte data[], int size, int timeout);
    
    private native int write(int c, byte data[], int size);

    private native int useRSAPrivateKey(int c, byte v[], int len, int type);

    private native int useCertificateFile(int c, byte v[], int len, int type);        

    private native void close(int c);

    private native int getMasterKeySize(int c);
    
    private native void getMasterKey(int c, byte [] key, int len);
    
    public native int getRandomSize();
    
    private native void getClientRandom(int c, byte [] random, int len);
    
    private native void getServerRandom(int c, byte [] random, int len);

    private native void getRecvSendKeys(int c, byte [] recvkey, byte [] sendkey);

    private native int getError(int c, int ret);

    private native int setFd(int c, int fd);
}
