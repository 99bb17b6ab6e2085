/*
 * Builds the key from the name attribute and the field, so a queue "2" on an object named "radio0"
 * is keyed "radio0:2", while the inherited addToLSQLStatement still adds only the field condition.
 */
package com.selrario.cldc.deviceconfiguration;

public class PKFieldAndNameAttribute extends PKField
{
	PKFieldAndNameAttribute(String fieldName)
	{
		super(fieldName);
	}

    public Object value( HasPrimaryKey obj )
    {
        return obj.getNameAttribute()+":"+obj.field(fieldName);
    }
}
