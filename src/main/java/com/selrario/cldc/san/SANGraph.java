/*
 * Operations SAN needs: energy, one random move, and undo of that last move.
 */
package com.selrario.cldc.san;

public interface SANGraph
{
  float energy() throws EnergyCalculationException;  
  void perturb() throws Exception;  
  void restoreState() throws Exception;
}
