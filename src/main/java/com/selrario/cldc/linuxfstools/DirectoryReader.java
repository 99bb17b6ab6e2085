package com.selrario.cldc.linuxfstools;

/**
 * Thin wrapper around native directory reading functions.
 */

public class DirectoryReader {
    static { System.loadLibrary("cldcnative"); }
    
	/**
	 *  Default constructor. 
	 */
	public DirectoryReader()
	{
		directoryHandle = 0;
	}

	/**
	 * Register with the OS to read a directory.
	 * @param path The pathname of the directory to read.
	 */
	public synchronized void openDirectory(String path)
	{
		// Only one directory is open at a time. Reopening closes the previous handle first, so it
		// is not left open.
		if (directoryHandle != 0)
		{
			closeDirectory();
		}

		directoryHandle = rawOpenDirectory(System.getProperty("cldc.root", "") + path); // as SimpleFileReader
	}

	/**
	 * Tries to get the next entry in the directory.
	 * @return  Returns a <code>String</code> representing the next directory entry
	 * or <code>null</code> if there is none.
	 */
	public synchronized String readDirectory()
	{
		// A handle of zero means nothing is open. Reading before open or after close returns null
		// without calling native code.
		if (directoryHandle != 0)
		{
			return rawReadDirectory(directoryHandle);
		}
		else return null;
	}

	/**
	 * Closes the current directory.
	 * Calling <code>closeDirectory</code> before <code>openDirectory</code>
	 * has no effect.
	 */
	public synchronized void closeDirectory() 
	{
		if (directoryHandle != 0)
		{
			rawCloseDirectory(directoryHandle);
			// Resetting to zero makes a second close, including the one from finalize, a no-op.
			directoryHandle = 0;
		}
	}
	/**
	 * Cleanup
	 */
	public void finalize()
	{
		closeDirectory();
	}

	// true if the entry refers to the current or parent directory,
	// so we can ignore it.
	public boolean navReference(String s)
	{
		// s must not be null. Callers use this to skip the "." and ".." entries.
		return s.equals(".") || s.equals("..");
	}

    // Handle to native structure, returned by raw open	
	private int directoryHandle;
    
	// Low level native calls
	private native int rawOpenDirectory(String path);
	private native String rawReadDirectory(int dirHandle);
	private native void rawCloseDirectory(int dirHandle);

}
