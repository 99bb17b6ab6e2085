/*
 * Keeps the latest authentication event per supplicant mac in memory and turns it into a readable
 * AuthenticationRecord on request. createRecord stores an EventRecord keyed by the mac from the
 * EAP state and replaces any earlier event under that key. recordForMac normalises the queried mac
 * before looking it up, but stored keys are only trimmed, so a lookup hits only when the stored
 * mac already has the dashed upper-case form.
 */
package com.selrario.cldc.radius.session;

import com.selrario.cldc.radius.EAPState;
import com.selrario.cldc.radius.RadiusServer;
import com.selrario.cldc.util.Log;

import java.util.Hashtable;

public class AuthenticationHistoryImpl implements AuthenticationHistory
{
  /**
   * Maps mac string to EventRecord; entries are replaced but never removed here.
   */
  private Hashtable sessions;
  
  public AuthenticationHistoryImpl()
  {
    super();
    sessions = new Hashtable();
  }

  public AuthenticationRecord recordForMac(String client_mac)
  {
    String reformatted_client_mac = reformatMac(client_mac);
    AuthenticationRecord auth_record = new AuthenticationRecord();
    EventRecord event_record = (EventRecord)sessions.get(reformatted_client_mac.trim());
    if ( null == event_record) return null;
    // E.g. detail 3 gives "3 - " followed by EAPState's text for that code.
    auth_record.eventDetail = new StringBuffer("").append(event_record.detail).append(" - ").append(EAPState.getEventDetailString(event_record.detail)).toString();
    auth_record.authenticationEvent = ( RadiusServer.ACCESS_ACCEPT == event_record.event ? "Succesful authentication"
                                        : RadiusServer.ACCESS_REJECT == event_record.event ? "Failed authentication" :
                                          ( RadiusServer.ACCESS_CHALLENGE == event_record.event ? "Awaiting/processing authentication response"
                                                                     : "Unknown authentication state"));
    auth_record.userName = event_record.user;
    auth_record.clientMac = event_record.mac;
    auth_record.eventTS = event_record.ts;
    // Taken at lookup time so a caller can compute the event's age as currentTS - eventTS.
    auth_record.currentTS = System.currentTimeMillis();
    return auth_record;
  }
  
  /**
   * Replaces colons with dashes and upper-cases the mac address.
   */
  private String reformatMac(String mac)
  {
    // E.g. "aa:bb:cc:01:02:03" becomes "AA-BB-CC-01-02-03"; a null mac throws
    // NullPointerException.
    return mac.replace(':', '-').toUpperCase();
  }
  
  private void debug(String str) { Log.debug("AuthenticationHistoryImpl", str); }
  public void createRecord(int status, EAPState state)
  {
    // A null state records nothing.
    if (null != state)
    {
      String user_name = state.getUsername();
      String user_mac = state.getUsermac();
      if (null == user_name) user_name = "unknown-user";
      // Placeholders stand in for missing values, so all events without a mac share one key and
      // overwrite each other.
      if (null == user_mac) user_mac = "unknown-supplicant-mac";
      user_name = user_name.trim(); user_mac = user_mac.trim();
      EventRecord event_record = new EventRecord(status, state.getEventdetail(), System.currentTimeMillis(), user_name, user_mac);
      sessions.put(user_mac, event_record);
    }
  }
}
