package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;

/**
 * Write operations on a configuration; each may fail with LSQLException or APConfException.
 */
public interface MutableConfiguration
{

	/**
	 * changes names the modified fields of a single ConfigObject.
	 */
	void updateObject(FieldChanges2 changes) throws LSQLException, APConfException;

	/**
	 * Add the object to the persisted state
	 * @param obj
	 * @throws LSQLException
	 * @throws APConfException
	 */
	void addObject(ConfigObject obj) throws LSQLException, APConfException;

	void deleteObject(ConfigObject obj) throws LSQLException, APConfException;


}
