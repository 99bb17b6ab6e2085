package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

public class ObjectChangeProcessor
{
	private final OrchestratorNode node;
	
	public ObjectChangeProcessor(OrchestratorNode node)
	{
		this.node = node;
	}
	
	/**
	 * Only interface objects are acted on; all other types are ignored.
	 */
	public void handleObjectChange(ConfigObject object)
	{
		if( object.typeName().equals(InterfaceConfig.TYPE))
		{
			InterfaceConfig iface = new InterfaceConfig(object);
			handleInterfaceChanged(iface);
		}
	}
	
	private void info(String msg)
	{
	}
	
	/**
	 * If the updated interface is the administrative interface and its
	 * IP address differs from the current one, the node is restarted
	 * after a short delay.
	 *  
	 * @param iface the updated attributes of the interface
	 */
	private void handleInterfaceChanged(InterfaceConfig iface)
	{
		String currentAdminIp = node.adminInterface().ipAddress();
		// Only the new address is trimmed, so trailing whitespace on the current one still counts
		// as a difference.
		String newAdminIp = iface.ipAddress().trim();
		
		Log.debug("admin interface device name is: " 
			+ node.adminInterface().getDeviceName());
		Log.debug("received interface definition device name is: "
			+ iface.getNameAttribute());
			
		// Matches the admin device name against the received name attribute.
		if( node.adminInterface().getDeviceName().equals(iface.getNameAttribute() ) )
		{
			Log.debug("interface names match");
			//we have a change to the admin interface
			if( !currentAdminIp.equals(newAdminIp) )
			{
				//we have to restart. Hold on long enough to finish
				//the protocol
				try
				{
					// Blocks the calling thread for 5000 ms before restarting; an interruption
					// only ends the wait early.
					Thread.sleep(5000);
				}
				catch(Exception ignored) {}
				
				node.restart();
			}
		}

		Log.debug("updated interface definition did not cause a restart");
	}
}
