/*
 * Callback a primary key uses to add a field-equality where clause to the statement being built.
 */
package com.selrario.cldc.LSQL;

public interface LSQLStatement {

	void appendWhere(StringBuffer result, String fieldName, String value);

}
