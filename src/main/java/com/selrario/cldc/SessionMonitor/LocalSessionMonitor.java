package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.clustermembership.InvocationFailureException;

import java.util.Enumeration;

/**
 * Class: LocalSessionMonitor
 * <p/>
 * The LocalSessionMonitor presents the current state of
 * sessions on the machine.  It is primarily a factory for
 * SessionStatusRecords, each of which represents a 
 * particular session.
 */
public interface LocalSessionMonitor {
	public static final String TYPE = "LocalSessionMonitor";
	/**
	 * May throw InvocationFailureException when records come from a remote member and cannot be
	 * rebuilt.
	 */
	public Enumeration getCurrentRecords() throws InvocationFailureException;
	
}
