/*
 * Package-private holder for one stored event: status code, EAP detail code, millisecond
 * timestamp, user and mac.
 */
package com.selrario.cldc.radius.session;

class EventRecord
{
  public int event;
  public int detail;
  public long ts;
  public String user;
  public String mac;
  
  public EventRecord(int e, int d, long t, String u, String m)
  {
    event = e;
    detail = d;
    ts = t;
    user = u;
    mac = m;
  }
}
