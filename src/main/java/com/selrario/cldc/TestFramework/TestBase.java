package com.selrario.cldc.TestFramework;

/**
 * The TestBase.
 */
public class TestBase
{
	// write information to standard output
	public void info(String s)
	{
		Thread t = Thread.currentThread();
		// The thread name is prefixed so that output from several threads can be told apart.
		System.out.println("         -" + t.toString() + " : " + s);
	}
	
	// write Exception info to standard output
	public void info(Exception e)
	{
		// Only the message is printed, which may be null; the exception type and stack are
		// dropped.
		info("EXCEPTION:" + e.getMessage());
	}
}
