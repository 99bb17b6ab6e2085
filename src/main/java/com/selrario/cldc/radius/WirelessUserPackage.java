/*
 * Registers WirelessUserManager's instance manager with the given activator.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.Activation.Activator;

public class WirelessUserPackage
{
  public static final void Install(Activator act) 
  {
    act.addInstanceManager(new WirelessUserManager.InstanceManager());
  }
}
