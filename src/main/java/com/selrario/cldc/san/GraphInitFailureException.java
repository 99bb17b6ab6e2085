/*
 * Thrown by init; APSanGraph throws it when no AP is manageable.
 */
package com.selrario.cldc.san;

public class GraphInitFailureException extends Exception
{
}
