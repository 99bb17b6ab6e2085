/*
 * Implements a key made of one named field: the field's current value serves as the key, and the
 * same name and value are handed to the statement's appendWhere. With PKField("rate") and a rate
 * of 54, the key is "54".
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.LSQLStatement;

public class PKField extends PrimaryKey
{
	
	protected final String fieldName;
	PKField(String fieldName)
	{
		this.fieldName = fieldName;
	}
	
	public void addToLSQLStatement( LSQLStatement stmt, StringBuffer sql, HasPrimaryKey obj )
	{
		stmt.appendWhere(sql, fieldName, obj.field(fieldName));
	}
	
	public Object value( HasPrimaryKey obj )
	{
		return obj.field(fieldName);
	}
	

}
