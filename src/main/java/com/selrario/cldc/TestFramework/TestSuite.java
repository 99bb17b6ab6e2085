/*
 * Collects TestCase objects, runs them in the order they were added, then prints each case's
 * summary and an overall tally. run fixes the order: suite registers cases through add, runTests
 * executes them, summarize prints per-case results, and stats totals the passed and failed
 * assertion counts over all cases.
 */
package com.selrario.cldc.TestFramework;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * The Testsuite framework for running a set of test cases and summarizing the results.
 */
public abstract class TestSuite
{
	private Vector testCases = new Vector();
	
	protected abstract void suite();
	
	protected void add(TestCase t)
	{
		testCases.addElement(t);
	}
	
	public void run(boolean showAll)
	{
		
		suite();
		runTests();
		summarize(showAll);
		stats();		
	}
	
	private void stats()
	{
		int total = 0;
		int failed = 0;
		int passed = 0;
		
		Enumeration e = testCases.elements();
		while(e.hasMoreElements())
		{
			TestCase t = (TestCase) e.nextElement();
			// getTotal is passed plus failed, so the truncated percentages can sum below 100; for
			// example, 1 passed and 2 failed out of 3 give 33% and 66%.
			total += t.getTotal();
			passed += t.getPassed();
			failed += t.getFailed();
		}
		
		// Percentages use integer division and truncate, so 2 passed out of 3 prints 66%; with no
		// assertions both print 0%.
		log("TESTS RUN: " + total + 
				"  PASSED: " 
				+ (total == 0 ? 0 : passed * 100 / total) 
				+ "% " 
				+ " (" + passed + ")"
				+ "  FAILED: " 
				+ (total == 0 ? 0 : failed * 100 / total) 
				+ "% " 
				+ " (" + failed + ")"
		);
		log("");
	}
	
	private void summarize(boolean showAll)
	{
		Enumeration e = testCases.elements();
		log("*** TEST RESULTS ***");
		while(e.hasMoreElements())
		{
			TestCase t = (TestCase) e.nextElement();
			
			t.summary(showAll);
			
		}
	}
	
	private void runTests()
	{
		log("RUNNING TESTS...");
		
		Enumeration e = testCases.elements();
		while(e.hasMoreElements())
		{
			TestCase t = (TestCase) e.nextElement();
			log(" RUNNING CASE: " + t.getName());
			
			// Exceptions thrown inside a test method are caught within TestCase and recorded as
			// failures, so one failing case does not stop this loop.
			t.run();
			
		}
		
		log("TEST RUN COMPLETE.");
		log("");
	}

	private void log(String s)
	{
		System.out.println(s);
	}

}
