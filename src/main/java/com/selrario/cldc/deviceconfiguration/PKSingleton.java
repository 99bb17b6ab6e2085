package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.LSQLStatement;

/**
 * Used to model singleton instances. We assume such things as only a single
 * ntp configuration object
 *
 */
public class PKSingleton extends PrimaryKey
{

	private final String type;

	/**
	 * @param type
	 */
	public PKSingleton(String type)
	{
		super();
		this.type = type;
	}
	
	/**
	 * Adds no WHERE condition, since the type alone identifies the single object.
	 */
	public void addToLSQLStatement( LSQLStatement stmt, StringBuffer sql, HasPrimaryKey obj )
	{
		/** ignored */
	}
	
	public String type()
	{
		return type;
	}
	/**
	 * Every object of the type gets the same key, so an index holds at most one of them.
	 */
	public Object value( HasPrimaryKey obj )
	{
		return type;
	}
	
	public String value()
	{
		return type;
	}

	
}
