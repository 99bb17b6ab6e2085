package com.selrario.cldc.hostapd;

import com.selrario.cldc.channelplanner.WirelessNeighborhoodRecord;
import com.selrario.cldc.net.SocketException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The HostAPDRadio class is used to encapsulate a single radio and its
 * relationship to managed Access Points.
 */
public class HostAPDRadio
{
  /**
   * The start of an iteration.
   */
  private static final String ITERATION_START = "start";
  /**
   * The end of the iteration.
   */
  private static final String ITERATION_FINISH = "finish";

  private static final String IFACE_BASE = "hostapd";
  /**
   * The command that will start a neighbor request.
   */
  private static final String CMD_AP_FIRST = "AP-FIRST";
  /**
   * To scroll through the mac addresses.
   */
  private static final String CMD_AP_NEXT = "AP-NEXT-";
  /**
   * The failure code.
   */
  private static final String FAIL = "FAIL";
  /**
   * The associated host apd object.
   */
  private final HostAPD hostAPD;

  /**
   * The host API interface name (e.g. wifi0)
   */
  private final String ifaceName;


  /**
   * Used to extract neighbors from a specific radio.
   */
  private class NeighborEnumeration implements Enumeration
  {
    /**
     * The next neighbor to be iterated if it isn't the first.
     */
    String lastReply = ITERATION_START;

    /**
     * Find the first element.
     *
     * @return true if there is a valid next element.
     */
    boolean findFirstElement()
    {
      String temp;

      try
      {
        temp = APFirst();
      }
      catch (SocketException s)
      {
        return false;
      }
      if (isTerminator(temp))
      {
        return false;
      }
      lastReply = temp;

      return true;
    }

    /**
     * Find the next element from the previous.  This is only called from inside
     * the <code>nextElement()</code> method.
     *
     * @param last is the last neighboring access point.
     */
    void findNextElement(NeighboringAP last)
    {
      try
      {
        lastReply = APNext(last.macAddress());
        if (isTerminator(lastReply))
        {
          lastReply = ITERATION_FINISH;
        }
      }
      catch (SocketException s)
      {
        lastReply = ITERATION_FINISH;
      }
    }

    /**
     * Check if there are any more elements to enumerate.
     *
     * @return true if next element exists.
     */
    public boolean hasMoreElements()
    {
      if (ITERATION_START.equals(lastReply))
      {
        return findFirstElement();
      }
      return !ITERATION_FINISH.equals(lastReply);
    }

    /**
     * Check if the string is a terminator of the list.
     *
     * @param s is the string to test
     * @return true if it is a terminator, false otherwise.
     */
    boolean isTerminator(String s)
    {
      if (s == null)
      {
        return true;
      }
      if (FAIL.equals(s))
      {
        return true;
      }
      if (s.length() <= 1)
      {
        return true;
      }
      // implied otherwise
      return false;
    }

    /**
     * Return the next element from the enumeration.
     *
     * @return a new object that contains the neighboring access point.
     */
    public Object nextElement()
    {
      if (ITERATION_START.equals(lastReply))
      {
        if (findFirstElement() == false)
        {
          throw new NoSuchElementException("the neighbor table is empty");
        }
      }

      WirelessNeighborhoodRecord record = new WirelessNeighborhoodRecord(lastReply);
      findNextElement(record);
      return record;
    }
  }

  /**
   * Construct a new host API managed radio.
   *
   * @param parent is the owner of the managed radio.
   * @param interfaceName of the radio controlled by the parent process.
   */
  HostAPDRadio(HostAPD parent, String interfaceName)
  {
    hostAPD = parent;
    ifaceName = interfaceName;
  }

  /**
   * Get an enumeration of the neighbors seen by this radio.
   *
   * @return the enumeration of neighboring access points.
   */
  public Enumeration Neighbors()
  {
    return new NeighborEnumeration();
  }

  /**
   * Find the first AP in the neighbor list of this controlled interface.
   *
   * @return the daemon's reply describing the first one.
   * @throws SocketException if communication fails.
   */
  String APFirst()
  throws SocketException
  {
    return command(CMD_AP_FIRST);
  }

  /**
   * Find the next AP in the neighbor list of this controlled
   * interface.
   *
   * @param address is the current access point that we are looking for next.
   * @return the daemon's reply.
   * @throws SocketException if communication fails.
   */
  String APNext(String address)
  throws SocketException
  {
    return command(new StringBuffer(CMD_AP_NEXT).append(address).toString());
  }

  /**
   * Round trip the HostAPD daemon with a command and get the response.
   *
   * @param cmd to round trip.
   * @return the response.
   * @throws SocketException if the socket read/writes fail.
   */
  private String command(String cmd)
  throws SocketException
  {
    return hostAPD.requestResponse(getAbstractSocketName(), cmd);
  }

  /**
   * Get this controlled radio's abstract socket name.
   *
   *  @return the socket name.
   */
  private String getAbstractSocketName()
  {
    return new StringBuffer(IFACE_BASE).append("-").append(ifaceName).toString();
  }

  /**
   * Return the interface name of the radio.
   *
   * @return that name.
   */
  public String name()
  {
    return ifaceName;
  }
}
