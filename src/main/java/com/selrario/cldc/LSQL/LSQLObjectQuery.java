/*
 * Base for queries about one ConfigObject: asXMLDocument places whatever a subclass writes in
 * appendQuery inside an lsql element, after the document start. Helpers write the operation tag
 * with its origin, the object's type element (with its name attribute when it has one), its
 * writable fields and the primary-key clause. The object's primary key builds that clause by
 * calling back through appendWhere.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;

public  abstract class LSQLObjectQuery extends LSQLQuery implements LSQLStatement {
	private static final String LSQL = "lsql";
	public static final String INSERT = "insert";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String WHERE = "where";
	public static final String EQ = "eq";
	public static final String SCALAR = "scalar";
	public static final String FIELD = "field";
	
	protected final ConfigObject object;

	LSQLObjectQuery(ConfigObject object) {
		this.object = object;
	}

	public StringBuffer asXMLDocument() {
		StringBuffer buffer = new StringBuffer();
		appendDocumentStart(buffer);
		openTag(buffer, LSQL);
		appendQuery(buffer);
		closeTag(buffer, LSQL);
		return buffer;
	}
	private void debug(String string) {
		Log.debug("LSQLObjectQuery", string);
		
	}

	protected void closeType(StringBuffer buffer) {
		closeTag(buffer, object.typeName());
	}

	protected void openType(StringBuffer buffer) {
		if ( object.hasNameAttribute() )
			openNameTag(buffer, object.typeName(), object.getNameAttribute());
		else
			openTag(buffer, object.typeName());
	}

	
	protected void openOriginTag(StringBuffer buffer, String operator) {
		// Produces, for example, <delete origin="orchestrator">; the matching close tag is written
		// separately by closeTag with the same operator.
		buffer.append("<").append(operator).append(" " + "origin=\"");
		buffer.append(LSQLClient.ORIGIN).append("\">");
	}

	protected void appendPrimaryKey(StringBuffer buffer) {
		// Passes this query to the primary key as the LSQLStatement, so the key can add where
		// clauses to the buffer.
		object.primaryKey().addToLSQLStatement(this,buffer, object);	
	}

	/**
	 * Nests where, eq, field and scalar tags for one field equality. The field name is appended as
	 * is, while the value goes through appendData.
	 */
	public void appendWhere(StringBuffer result, String fieldName, String value) {
		openTag(result,WHERE);
		openTag(result,EQ);
		openTag(result,FIELD);
		result.append(fieldName);
		closeTag(result,FIELD);
		openTag(result,SCALAR);
		appendData(result,value);
		closeTag(result,SCALAR);
		closeTag(result,EQ);
		closeTag(result,WHERE);
	}

	/**
	 * Emits only the fields the object reports as writable, in the order fieldNames enumerates
	 * them; each becomes an element named after its field.
	 */
	protected void appendFields(StringBuffer buffer) {
		Enumeration fields;
		String name;
		fields = object.fieldNames();
		while ( fields.hasMoreElements() ) {
			name = (String) fields.nextElement();
			if ( object.writeField(name) ) 
				appendField(buffer,name);
		}
	}


	private void appendField(StringBuffer buffer, String name) {
		openTag(buffer,name);
		appendData(buffer,object.field(name));
		closeTag(buffer,name);	
	}

}
