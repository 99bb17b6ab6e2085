/*
 * Wraps any exception from SAN.run, keeping only its toString text as the message.
 */
package com.selrario.cldc.san;

public class SanComputationException extends Exception
{
  public SanComputationException( String msg)
  {
    super(msg);
  }
}
