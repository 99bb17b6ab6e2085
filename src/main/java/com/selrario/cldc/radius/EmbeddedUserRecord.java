/*
 * A GenericRecord whose only added behaviour is reporting its type name.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.DataPath.GenericRecord;

class EmbeddedUserRecord extends GenericRecord
{
  @Override
  public String typeName() 
  {
    return "EmbeddedUserRecord";
  }  
}
