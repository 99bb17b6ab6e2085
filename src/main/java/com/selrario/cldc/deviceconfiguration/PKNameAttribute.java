package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.LSQLStatement;

public class PKNameAttribute extends PrimaryKey
{

	/**
	 * The name attribute is not a field, so it adds no WHERE condition.
	 */
	public void addToLSQLStatement( LSQLStatement stmt, StringBuffer sql, HasPrimaryKey obj )
	{
		/** ignored */
	}
	
	/**
	 * returns the value of the name attribute
	 * @param obj
	 * @return the value of the name attribute
	 */
	public Object value( HasPrimaryKey obj )
	{
		return obj.getNameAttribute();
	}
}
