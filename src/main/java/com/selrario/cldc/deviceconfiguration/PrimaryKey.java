/*
 * Defines the strategy by which a type computes its key: value derives the key from an object's
 * name attribute, fields or type, and addToLSQLStatement adds the matching conditions, if any, to
 * SQL being built.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.LSQLStatement;

abstract public class PrimaryKey
{

	public abstract Object value( HasPrimaryKey obj );
	
	public abstract void addToLSQLStatement( LSQLStatement stmt, StringBuffer sql, HasPrimaryKey obj );
	
	
}
