/*
 * Runs an empty test body through SystemTest.run, so it prints nothing.
 */
package com.selrario.cldc.SystemTests;

import com.selrario.cldc.TestFramework.SystemTest;

public class LsqlTest extends SystemTest
{
	protected void test() 
	{
	}
	
	public static void main(String[] args)
	{
		new LsqlTest().run();
	}

}
