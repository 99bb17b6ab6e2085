/*
 * Checked exception declared by SANGraph.energy; carries no message.
 */
package com.selrario.cldc.san;

public class EnergyCalculationException extends Exception
{
}
