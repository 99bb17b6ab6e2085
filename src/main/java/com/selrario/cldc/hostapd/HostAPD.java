package com.selrario.cldc.hostapd;

import com.selrario.cldc.DataPath.NameValuePair;
import com.selrario.cldc.DataPath.NameValuePairFileReader;
import com.selrario.cldc.channelplanner.WirelessInterface;
import com.selrario.cldc.linuxfstools.DirectoryReader;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.net.UnixDatagramSocket;
import com.selrario.cldc.util.Log;

import java.util.Vector;

/**
 * The HostAPD class is used to communicate with the HostAPD process
 * and to read details about its radios.
 */
public class HostAPD
{
  /**
   * The name of the IEE 802.11 proc directory.
   */
  private static final String PROC_PATH = "/proc/net/ieee80211";
  /**
   * The /var directory holding the hostapd configuration files.
   */
  private static final String VAR_PATH = "/var";
  
  private static final String LOCAL_BASE = "orchestrator";
  private static final String GLOBAL_IFACE = "hostapd-all";
  private static final String CMD_PING = "PING";
  private static final String RESPONSE_PONG = "PONG";
  /**
   * The number of buffered bytes for each line.
   */
  private static final int LINE_BUFFER = 1024;

  /**
   * The number of sockets created since construction.
   */
  private int socketCount = 0;
  /**
   * The single instance.
   */
  private static HostAPD instance;

  /**
   * Get the one and only instance of HostAPD.
   *
   * @return the HostAPD instance.
   */
  public static synchronized HostAPD getHostAPD()
  {
    if (instance == null)
    {
      instance = new HostAPD();
    }

    return instance;
  }

  /**
   * Check if the Host APD process is running.  This method uses
   * Unix Domain Sockets to perform this activity.
   *
   * @return true if the process is running, false otherwise.
   * @throws com.selrario.cldc.net.SocketException if socket reads/writes failed.
   */
  public boolean Ping()
  throws SocketException
  {
    boolean success = requestResponse(GLOBAL_IFACE, CMD_PING).equals(RESPONSE_PONG);
    return success;
  }

  /**
   * Request data from the HostAPD daemon and read the response from
   * the daemon.
   *
   * @param socketName of the host apd interface. 
   * @param request that is to be sent to Host APD.
   * @return the response field.
   * @throws SocketException if errors occur with the socket.
   */
  String requestResponse(String socketName, String request)
  throws SocketException
  {
    UnixDatagramSocket s = getNextSocket();
    try
    {
      s.sendTo(request.getBytes(), socketName);
      byte[] response = new byte[LINE_BUFFER];
      long bytesInResponse = s.receiveFrom(response);
    
      // FUTURE: add timeouts on socket operations
      return new String(response, 0, (int) bytesInResponse);
    }
    finally
    {
      s.close();
    }
  }

  private UnixDatagramSocket getNextSocket()
  throws SocketException
  {
    return new UnixDatagramSocket(new StringBuffer(LOCAL_BASE).append("-").append(socketCount++).toString());
  }

  /**
   * Use this method to get references to a Host API daemon radio interface
   * that is controlled by the daemon.
   *
   * @param name the name of the radio.
   * @return a new HostAPDRadio instance for that name.
   */
  public HostAPDRadio getRadio(String name)
  {
    return new HostAPDRadio(this, name);
  }

  /**
   * Use this method to get a list of the radios controlled by the 
   * Host APD daemon.
   *
   * @return a vector of HostAPDRadio objects.
   */
  public Vector<HostAPDRadio> radios()
  {
    Vector<HostAPDRadio> v = new Vector<HostAPDRadio>();
    DirectoryReader reader = new DirectoryReader();
    reader.openDirectory(PROC_PATH);
    String entryName = reader.readDirectory();
    while (entryName != null)
    {
      if (reader.navReference(entryName) == false)
      {
        v.addElement(new HostAPDRadio(this, entryName));
      }
      entryName = reader.readDirectory();
    }
    return v;
  }

  /**
   * Report debugging information.
   *
   * @param message is the specific message to debug.
   */
  private void debug(String message)
  {
    Log.debug("HostAPD", message);
  }

  /**
   * Get physical radio details about the radio named.
   *
   * @param radioName the name of the interface.
   * @return the radio RF band used (a for 5GHz A Band, b/g for 2.4 GHz B or G Bands).
   */
  public String getRadioBand(String radioName)
  {
    String bandSelection = "unknown";
    NameValuePairFileReader reader = new NameValuePairFileReader(
      new StringBuffer(PROC_PATH).append("/").append(radioName).append("/config").toString());
    while (reader.hasMoreElements())
    {
      NameValuePair p = (NameValuePair) reader.nextElement();
      if (p.getName().equals("mode"))
      {
        String mode = p.getValue();
        switch (mode.charAt(mode.length() - 1))
        {
          case 'a':
            bandSelection = NeighboringAP.BAND_A;
            break;
          case 'g':
          case 'b':
            bandSelection = NeighboringAP.BAND_B_G;
            break;
        }
        break;
      }
    }
    return bandSelection;
  }

  /**
   * Get the SSID of the radio named.
   *
   * @param radioName the name of the interface.
   * @return the SSID, or the NULL SSID (i.e. " ") if it cannot be found.
   */
  public String getSSID(String radioName)
  {
    String SSID = " ";
    NameValuePairFileReader reader = new NameValuePairFileReader(
      new StringBuffer(VAR_PATH).append("/hostapd.conf.").append(radioName).toString());
    while (reader.hasMoreElements())
    {
      NameValuePair p = (NameValuePair) reader.nextElement();
      if (p.getName().equals("ssid"))
      {
        SSID = p.getValue();
        break;
      }
    }
    return SSID;
  }

  /**
   * Get physical radio details about the radio named.
   *
   * @param radioName the name of the interface.
   * @return the radio channel used, as a string, or "-1" if it cannot be found.
   */
  public String getRadioChannel(String radioName)
  {
    String channel = "-1";
    NameValuePairFileReader reader = new NameValuePairFileReader(
      new StringBuffer(PROC_PATH).append("/").append(radioName).append("/config").toString());
    while (reader.hasMoreElements())
    {
      NameValuePair p = (NameValuePair) reader.nextElement();
      if (p.getName().equals("channel"))
      {
        channel = p.getValue();
        break;
      }
    }
    return channel;
  }

  /**
   * Get heuristic load details about the radio named.
   *
   * @param radioName the name of the interface.
   * @return the radio frame packet count sent and received.
   */
  public String getRadioLoad(String radioName)
  {
    long txrc = 0;
    NameValuePairFileReader reader = new NameValuePairFileReader(
      new StringBuffer(PROC_PATH).append("/").append(radioName).append("/counters").toString());
    while (reader.hasMoreElements())
    {
      NameValuePair p = (NameValuePair) reader.nextElement();
      String aName = p.getName();
      if ((aName.equals("TransmittedFragmentCount")) || (aName.equals("ReceivedFragmentCount")))
      {
        txrc += Long.parseLong(p.getValue());
      }
    }
    return (Long.toString(txrc));
  }

  /**
   * Get the MAC address of the radio named.
   *
   * @param radioName the name of the interface.
   * @return the radio MAC address.
   */
  public String getRadioMac(String radioName)
  {
    WirelessInterface iface = new WirelessInterface(radioName);
    String wmac = iface.getHardwareAddress();

    return wmac;
  }
}
