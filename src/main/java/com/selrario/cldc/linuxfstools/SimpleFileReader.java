package com.selrario.cldc.linuxfstools;

/**
 * This interface to C code supports reading files from within the filesystem.
 * It does not allow reading an open file stream.  This class is useful for 
 * reading files from the proc system.
 *      
 */
public class SimpleFileReader
{
    static { System.loadLibrary("cldcnative"); }
    /**
     * Files are returned only up to this many characters.
     */
    private static final int defaultBufferSize = 8192;

    
    /**
     * Return the contents of the file.
     *
     * @param   filename path to the file to read
     * @return  String containing contents of file.
     */
    public String getFileContent(String filename) {
    	// Returns null on error, and callers must allow for that.
    	// -Dcldc.root=DIR reads DIR + filename instead (a test folder standing in for /proc and /var).
    	return rawGetFile(System.getProperty("cldc.root", "") + filename, defaultBufferSize);
    }

    /**
	 * Read the contents of a file.
	 * @param  filename  The filename to open and return the contents of.
	 * @param  bufSize   The maximum number of characters to return.
	 *
	 * @return A <code>String</code> containing the contents of the file, 
	 * or null if there is an error.
     */
    private native String rawGetFile(String filename, int bufSize);
	
}
