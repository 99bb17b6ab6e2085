/*
 * Records which fields of one ConfigObject have changed, as an ordered list of field names, while
 * the values themselves are read from the target object when asked. Callers build the list through
 * the package-private addField and removeField (Schema.amend strips fields this way) and then read
 * it through fieldNames, hasField, field and count.
 */
package com.selrario.cldc.deviceconfiguration;

import java.util.Enumeration;
import java.util.Vector;

public class FieldChanges2
{
	/**
	 * Field names in insertion order; addField does not check for duplicates, so the same name can
	 * appear more than once.
	 */
	private final Vector fields = new Vector();
	private final ConfigObject target;
	
	FieldChanges2(ConfigObject target)
	{
		this.target = target;
	}
	
	void addField(String fieldName)
	{
		fields.addElement(fieldName);
	}
	
	/**
	 * Only one occurrence is removed per call: the loop stops at the first match, and
	 * removeElement likewise drops just the first equal entry; an absent name leaves the list
	 * unchanged.
	 */
	void removeField(String fieldName)
	{
		Enumeration e = fields.elements();
		while( e.hasMoreElements() )
		{
			String str = (String)e.nextElement();
			if( str.equals(fieldName) )
			{
				fields.removeElement(fieldName);
				break;
			}
		}
		
	}
	
	public String typeName()
	{
		return target.typeName();
	}
	
	public ConfigObject object()
	{
		return target;
	}
	
	public Enumeration fieldNames()
	{
		return fields.elements(); 
	}
	
	/**
	 * The value comes from the target object, not from this change list, so it reflects the
	 * object's current state.
	 */
	public String field(String name)
	{
		return target.field(name);
	}
	
	public int count()
	{
		return fields.size();
	}
	
	public boolean hasField(String name)
	{
		return fields.contains(name);
	}

	
	/**
	 * Fields a and b give "( a, b )"; an empty list gives "(  )" with two spaces.
	 */
	public String toString()
	{
		StringBuffer accum = new StringBuffer();
		Enumeration e = fields.elements();
		accum.append("( ");
		while( e.hasMoreElements() )
		{
			accum.append((String)e.nextElement());
			if( e.hasMoreElements() )
				accum.append(", ");
		}
		accum.append(" )");
		return accum.toString();
	}
}
