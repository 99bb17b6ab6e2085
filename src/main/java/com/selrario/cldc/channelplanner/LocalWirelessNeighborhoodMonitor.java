/*
 * A source of current neighborhood records, served locally or through a member proxy; TYPE names
 * the service.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.clustermembership.InvocationFailureException;

import java.util.Enumeration;

public interface LocalWirelessNeighborhoodMonitor {
	public static final String TYPE = "LocalWirelessNeighborhoodMonitor";
	
	public Enumeration getCurrentRecords()
			 throws InvocationFailureException;
}
