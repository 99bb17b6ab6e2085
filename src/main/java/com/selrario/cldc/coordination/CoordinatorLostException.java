/*
 * Thrown by the client when the coordinator does not answer a membership request or its probes in
 * time.
 */
package com.selrario.cldc.coordination;

class CoordinatorLostException extends Exception
{
    public CoordinatorLostException(String message)
    {
        super(message);
    }
}
