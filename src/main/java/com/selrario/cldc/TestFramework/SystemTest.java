package com.selrario.cldc.TestFramework;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A base class for System tests
 */
public abstract class SystemTest extends TestBase
{
	protected abstract void test() throws Exception;
	
	
	/**
	 * Any exception from test() is logged instead of being thrown, so main returns normally.
	 */
	protected void run()
	{
		try
		{
			test();
		}
		catch(Exception e)
		{
			info(e);
		}
	}
	
	// Utility function to print out key/value results
	public void info(Hashtable results)
	{
		Enumeration keys;
		keys = results.keys();
		
		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String val = (String) results.get(key);
			info("  - key: " + key + " value: " + val);
		}
	}
}
