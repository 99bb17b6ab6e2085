/*
 * Sends one UDP broadcast through the AdminInterface named "br0", then one through a raw
 * UDPDatagramSocket with broadcast enabled, logging each step and any SocketException with info.
 */
package com.selrario.cldc.SystemTests;

import com.selrario.cldc.TestFramework.SystemTest;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.UDPDatagramSocket;
import com.selrario.cldc.orchestrator.AdminInterface;

public class BroadcastTest extends SystemTest
{
	protected void test()
	{
		// testAdminInterface catches and logs its own SocketException, so testRaw still runs after
		// it.
		testAdminInterface();
		testRaw();
	}
	
	private void testRaw()
	{
		byte[] buf;
		buf = "hello socket world!".getBytes();
		
		try
		{
			info("creating socket");
			
			UDPDatagramSocket s = new UDPDatagramSocket();
			try
			{
				info("enabling broadcast");
				s.enableBroadcast();
				info("sending packet");
				s.sendTo(buf,"10.10.100.255",5002);
			}
			finally
			{
				// Closing in finally frees the socket even if enableBroadcast or sendTo throws;
				// the outer catch still logs that exception.
				s.close();
			}
			
		}
		catch(SocketException e)
		{
			info(e);
		}
	}
	
	private void testAdminInterface()
	{
	
		info("getting interface");
		AdminInterface ai = new AdminInterface("br0");
		byte[] buf = "Hello broadcast world!".getBytes();
		try
		{
			info("broadcasting");
			ai.broadcast(buf,5002);
			info("broadcast done");
		}
		catch(SocketException e)
		{
			info(e);
		}
		
	}

	public static void main(String[] args)
	{
		new BroadcastTest().run();
	}

}
