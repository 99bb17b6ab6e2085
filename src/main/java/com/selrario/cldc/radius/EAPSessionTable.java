/*
 * Keeps EAP sessions in a Hashtable keyed by the string form of the RADIUS State bytes, which is
 * the same key EAPState.drop uses to remove itself.
 */
package com.selrario.cldc.radius;

import java.util.Enumeration;
import java.util.Hashtable;

public class EAPSessionTable 
{
	private final int GC_SLOT_LIMIT = 32;
	private Hashtable sessiontable = new Hashtable();
	private static int key = 0;
	
  public EAPState getEAPState(RadiusPacket packet) 
  {
    byte[] state = packet.getState();
    if (null == state)
    {
      return null;
    }
    return (EAPState)sessiontable.get(new String(state));
  }
  
  public EAPState createEAPState () 
  {
    String id;
    gc();
    synchronized(getClass()) 
    {
      // key is static, so ids stay unique across tables; the class object serves as the lock.
      id = "I802EapSession" + new Integer(key++).toString();
    }
    EAPState eapstate = new EAPState(id.getBytes(), sessiontable);
    sessiontable.put(id, eapstate);
    return eapstate;
  }

  private void gc() 
  {
    EAPState eapstate;
    int numslots = 0;
    int busyslots = 0;

    // Stale sessions, those more than 100 seconds past creation, are swept only once the table
    // holds more than 32.
    if (sessiontable.size() > GC_SLOT_LIMIT)
    {
      Enumeration e = sessiontable.elements();
      while (e.hasMoreElements()) 
      {
        eapstate = (EAPState) e.nextElement();
        numslots++;
        if (eapstate.isStale()) 
        {
          eapstate.drop();
          busyslots++;
        }
      }
    }
  }
}
