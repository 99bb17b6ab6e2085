/*
 * Exposes the accessors a PrimaryKey strategy reads to work out an object's key: the name
 * attribute, the type name and single field values.
 */
package com.selrario.cldc.deviceconfiguration;

public interface HasPrimaryKey
{
	public String getNameAttribute();
	
	public String typeName();
	
	public String field(String name);
}
