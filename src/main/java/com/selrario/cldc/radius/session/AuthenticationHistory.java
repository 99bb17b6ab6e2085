package com.selrario.cldc.radius.session;

/**
 * Lookup of the most recent authentication event for a client MAC.
 */
public interface AuthenticationHistory
{
  /**
   * For a given mac address, get the authentication record
   * @param client_mac - the mac address of the client whose record we want.
   * @return - the authentication record, or null if none is known.
   */
  public AuthenticationRecord recordForMac(String client_mac);
}
