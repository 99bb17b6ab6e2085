/*
 * Holds configuration objects in a two-level index, first by type name and then by the key value
 * each object reports. addObject and deleteObject find the inner table through getTypeTable, and
 * defines and definition look up the object with the same type and key. elements walks every inner
 * table in turn, skipping empty ones, and size, appendAsXML and toString are all built on that
 * walk or on the same tables.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 *
 * Provides key based access to configuration objects, indexed by type
 * and by their primary key value.
 */
 
public class IndexedConfiguration implements ObjectList
{
	/**
	 * Maps a type name to a Hashtable from key value to ConfigObject.
	 */
	protected final Hashtable types = new Hashtable();
	
	
	public synchronized void addObject(ConfigObject obj)
	{
		// An object whose type and key already exist replaces the stored one, so the index keeps
		// at most one object per type and key.
		Hashtable table = getTypeTable(obj.typeName());
		table.put( obj.keyValue(), obj);
	}
	
	public void debugDump()
	{
		Enumeration e = types.elements();
		Hashtable table;
		while( e.hasMoreElements() )
		{
			table = (Hashtable)(e.nextElement());
			debugType( table );
		}
	}
	
	private void debugType( Hashtable table )
	{
		Enumeration e = table.keys();
		Object obj;
		ConfigObject config;
		while( e.hasMoreElements() )
		{
			obj = e.nextElement();
			config = (ConfigObject)table.get(obj);
		}
	}
	
	
	/**
	 * Creates and registers an empty table for an unknown type, so lookups and deletes for a new
	 * type also leave an empty entry behind; such entries add 0 to size and are skipped by the
	 * enumeration.
	 */
	protected synchronized Hashtable getTypeTable(String typeName)
	{
		Hashtable table = (Hashtable)types.get(typeName);
		if( null == table )
		{
			table = new Hashtable();
			types.put(typeName, table);
		}
		return table;
	}
	
	public Enumeration elements()
	{
		return new IndexEnumeration();
	}
	
	/**
	 * Sums the sizes of all per-type tables, e.g. two interfaces and one radio give 3.
	 */
	public synchronized int size()
	{
		int count = 0;
		Enumeration en = types.elements();
		while( en.hasMoreElements() )
		{
			count += ((Hashtable)en.nextElement()).size();
		}
		return count;
	}
	
	public synchronized void deleteObject(ConfigObject obj) throws LSQLException, APConfException
	{
		Hashtable table = getTypeTable(obj.typeName());
		table.remove( obj.keyValue() );
	}
	
	/**
	 * Returns null when no object of that type has the same key; the caller's fields are not
	 * compared.
	 */
	protected ConfigObject findDefinition(ConfigObject obj)
	{
		Hashtable table = getTypeTable(obj.typeName());
		return ((ConfigObject)table.get( obj.keyValue() ));
	}
	
	
	private void debug(String msg)
	{
		Log.debug("IndexedConfiguration", msg);
	}

	
	public String toString()
	{
		StringBuffer xml = new StringBuffer();
		appendAsXML(xml);
		return xml.toString();
	}
	

	/* (non-Javadoc)
	 * @see com.selrario.cldc.deviceconfiguration.ObjectList#defines(com.selrario.cldc.deviceconfiguration.ConfigObject)
	 */
	public boolean defines(ConfigObject obj)
	{
		// Looks up by type and key only.
		return null != findDefinition(obj);
	}
	

	/* (non-Javadoc)
	 * @see com.selrario.cldc.deviceconfiguration.ObjectList#definition(com.selrario.cldc.deviceconfiguration.ConfigObject)
	 */
	public ConfigObject definition(ConfigObject obj)
	{
		// Unlike defines, a missing entry is reported as an unchecked NoSuchElementException.
		ConfigObject defn = findDefinition(obj);
		if( null == defn )
		{
			throw new NoSuchElementException(
				"Objectlist does not contain an object of type: " 
				+ obj.typeName() + " with the appropriate key");
		}
		return defn;
	}

	/* (non-Javadoc)
	 * @see com.selrario.cldc.DataPath.AppendableAsXML#appendAsXML(java.lang.StringBuffer)
	 */
	public void appendAsXML(StringBuffer xml)
	{
		// Each object's XML is appended back to back in enumeration order, with no enclosing
		// element.
		Enumeration e = elements();
		while( e.hasMoreElements() )
		{
			ConfigObject object = (ConfigObject)e.nextElement();
			object.appendAsXML(xml);
		}
	}
	
    	
   	/**
   	 * Flattens the per-type tables into one sequence; typeTable is the inner enumeration in
   	 * progress, and null once every table has been used up.
   	 */
   	private class IndexEnumeration implements Enumeration
	{
		private final Enumeration tables = types.elements();
		Enumeration typeTable = null;
		
		/**
		 * Both hasMoreElements and nextElement call this, so moving on to the next non-empty table
		 * happens whichever is called first.
		 */
		private final void scan()
		{
			if( null != typeTable )
			{
				if( typeTable.hasMoreElements() ) return;
				scanTables();
			}
			else
			{
				scanTables();
			}
		}
		
		/**
		 * With tables interface={} and radio={r1}, the empty interface table is passed over and
		 * typeTable ends on radio; after r1 is taken no tables remain, so typeTable becomes null
		 * and hasMoreElements returns false.
		 */
		private final void scanTables()
		{
			while( tables.hasMoreElements() )
			{
				typeTable = ((Hashtable)tables.nextElement()).elements();
				if( typeTable.hasMoreElements() ) return;
			}
			typeTable = null;
		}
		
		public boolean hasMoreElements()
		{
			scan();
			return (null != typeTable);
		}
		
		/**
		 * returns the next configuration object.
		 * Call <code>hasMoreElements</code> before
		 * calling this method
		 */
		public Object nextElement()
		{
			scan();
			return typeTable.nextElement();
		}
	}
}
