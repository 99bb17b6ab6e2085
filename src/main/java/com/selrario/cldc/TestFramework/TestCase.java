package com.selrario.cldc.TestFramework;

import com.selrario.cldc.util.SyslogMessage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The TestCase base class for tests that are run  
 */
public abstract class TestCase extends TestBase
{
	/**
	 * Set by run() so that suite() registers tests only once. A second run would otherwise add
	 * every test again.
	 */
	boolean hasRun = false;
	protected Vector tests = new Vector(); // only test methods
	protected Vector passed = new Vector();
	protected Vector failed = new Vector();
	
	//////////////////////////////////////////////
	// abstract methods
	///////////////////////////////////////////////
	
	// return name of this testcase
	protected abstract String getName();
	
	/////////////////////////////////////////////////////////
	// 
	// summary screen functions
	//
	/////////////////////////////////////////////////////////
	
	public void summary(boolean showAll)
	{
		// Counts are assertions, not test methods, plus one failure for each test method that threw.
		System.out.println("Testing: " + getName() + " passed: " + getPassed() + "/" + getTotal());
	
		// Detail lists are printed only when something failed, unless showAll is set.
		if (getFailed()>0 || showAll)
		{
			if (getPassed()>0)
			{
				System.out.println("   PASSED: ");
				summarylist(passed);
			}
			
			if (getFailed()>0)
			{
				System.out.println("   FAILED: ");
				summarylist(failed);
			}
		}
	}
	
	private void summarylist(Vector list)
	{
		Enumeration e = list.elements();
		while(e.hasMoreElements())
		{
			String entry = (String) e.nextElement();
			System.out.println("      " + entry);
		}
	}
	
	/////////////////////////////////////////////////////////////
	// 
	// pass/fail recording
	//
	/////////////////////////////////////////////////////////
	protected synchronized void assertTrue(boolean t,String result)
	{
		if (t)
			passed(result);
		else
			failed(result);
	}
	
	private void failed(String result)
	{
		failed.addElement(result);
		logResult("FAILED: " + result);
	}
	
	private void logResult(String string)
	{
		System.out.println(string);
	}
	
	private void passed(String result)
	{
		passed.addElement(result);
		logResult("PASSED: " + result);
		
	}
	
	///////////////////////////////////////////////////////
	//
	// setup and tear down
	//
	/////////////////////////////////////////////////////////
	protected abstract void setUp();
	protected abstract void tearDown();
	
	//////////////////////////////////////////////////////////
	//
	// test registry
	//
	/////////////////////////////////////////////////////

	abstract protected class Test
	{
		protected abstract void test() throws Exception;
		
		void run()
		{
			try
			{
				setUp();
				try
				{
					test();
				}
				finally
				{
					tearDown();
				}
			}
			catch(Exception e)
			{
				info(e);
				failed("exception: " + e);
			}
		}
	}
	
	protected void add(Test t)
	{
		tests.addElement(t);
	}

	// subclasses should run add to add each test 
	protected abstract void suite();
				
	/**
	 * The process name is set before any test runs so that all syslog output carries this case's
	 * name.
	 */
	public synchronized void run()
	{
		// make sure process name is embedded in log file messages
		SyslogMessage.setProcessname("testcase " + this.getName());
		
		// we only run tests once ?
		if (!hasRun)
		{
			hasRun = true;
		
			Enumeration e;
			
			// suite() must fill tests before the enumeration below is taken.
			suite(); // actually build the tests
			
			
			
			e = tests.elements();
			while(e.hasMoreElements())
			{
				Test t = (Test) e.nextElement();
				info(" ... NEXT TEST METHOD ...");
				t.run();
			}
		}
	}
	
	public int getTotal()
	{
		return getPassed() + getFailed();
	}
	
	public int getPassed()
	{
		return passed.size();
	}
	
	public int getFailed()
	{
		return failed.size();
	}
}
