/*
 * Defines a read-only collection of configuration objects that can be looked up by another object
 * of the same type and key, enumerated, counted and written as XML; IndexedConfiguration
 * implements it.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.AppendableAsXML;

import java.util.Enumeration;

public interface ObjectList extends AppendableAsXML
{
	public abstract String toString();
	
	public abstract boolean defines(ConfigObject obj);
	
	public abstract ConfigObject definition(ConfigObject obj);
	
	public abstract Enumeration elements();
	
	public abstract int size();
	
	public abstract void debugDump();

}
