/*
 * Broadcasts the same text up to 1000 times on port 5100 through the AdminInterface named "br0",
 * sleeping two seconds after each send, so a full run takes at least 2000 seconds.
 */
package com.selrario.cldc.SystemTests;

import com.selrario.cldc.TestFramework.SystemTest;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.AdminInterface;

/**
 * Test to broadcast a bunch of times
 */
public class ContinuousBroadcastTest extends SystemTest
{
	private static final int PORT = 5100;
	
	protected void test()
	{
		testContinuousBroadcast();
	}
	
	private void testContinuousBroadcast()
	{
		int i = 0;
	
		info("getting interface");
		AdminInterface ai = new AdminInterface("br0");
		byte[] buf = "Hello broadcast world!".getBytes();
		// The try wraps the whole loop, so the first SocketException or interrupt ends all
		// remaining broadcasts.
		try
		{
			for (i = 0; i < 1000; i++)
			{
				info("broadcast #" + i);
				ai.broadcast(buf,PORT);
				info("broadcast done - sleeping for 2 seconds");
				Thread.sleep(2000);
			}
		}
		catch(SocketException e)
		{
			info(e);
		}
		catch(InterruptedException e)
		{
			info(e);
		}
		
	}

	public static void main(String[] args)
	{
		new ContinuousBroadcastTest().run();
	}
}
