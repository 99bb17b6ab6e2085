/*
 * Parses an LSQL response body against the schema into a generic record. Its result code, counter,
 * error text and dataset objects are then read by field name.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLConfigRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ObjectList;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.net.HTTPResponse;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.util.Log;

public class LSQLResultSet extends GenericRecord{
	private static final String TYPE = "lsql_result";
	private static final String RESULT_CODE = "rc";
	private static final String COUNTER = "counter";
	private static final String ERROR = "error";
	private static final String DATASET = "dataset";
	
	/**
	 * The HTTP status is not checked here; in LSQLClient, getResponse rejects any status other
	 * than 200 before this runs.
	 */
	LSQLResultSet(Schema schema, HTTPResponse response) throws XMLRepresentationException, MalformedHTTPMessageException  {
		super();
		this.makeFromXMLRecord(new XMLConfigRecord(schema,response.getBody()));
	}
	protected void debug(String string) {
		Log.debug("LSQLResultSet",string);
	}
	
	public int resultCode() {
		// LSQLClient.update treats 0 as success and raises LSQLException for any other value.
		return intField(RESULT_CODE);
	}

	public int counter() {
		return intField(COUNTER);
	}

	public String error() {
		return field(ERROR);
	}

	public String typeName() {
		return TYPE;
	}
	
	public  ObjectList dataset() {
		return objectsField(DATASET);
	}

}
