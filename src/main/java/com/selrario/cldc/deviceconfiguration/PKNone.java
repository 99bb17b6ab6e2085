/*
 * Serves as the fallback key when a type has none registered, as in Schema.getPrimaryKey: the
 * object itself becomes its key, and no condition is added to statements.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.LSQLStatement;

public class PKNone extends PrimaryKey {

	private final HasPrimaryKey object;
	
	/**
	 * @param object
	 */
	public PKNone(HasPrimaryKey object) {
		super();
		this.object = object;
	}

	public void addToLSQLStatement( LSQLStatement stmt, StringBuffer sql, HasPrimaryKey obj )
	{
		/** ignored */
	}

	
	public Object value( HasPrimaryKey obj )
	{
		return obj;
	}

}
