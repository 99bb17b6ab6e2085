/*
 * Access point node used by the channel-assignment graph, holding its current and initial channel,
 * mac, band, IP and WLAN name. It also keeps a load rate derived from a cumulative load counter.
 * The initial channel is copied at construction and changes only through setInitialChannel, so
 * annealing moves made through setChannel leave it as a reference.
 */
package com.selrario.cldc.san;

public class AP extends GraphNode
{
  private int channel;
  private int initial_channel;
  private String mac;
  private String band;
  private String ip;
  private String wlanName;

  /**
   * Counter value and time in whole seconds of the last accepted sample; load_rate is units per
   * second between the last two accepted samples.
   */
  private long last_load;
  private long load_rate;
  private long last_load_time;
  
  public AP(int channel)
  {
    super();
    this.channel = channel;
    this.initial_channel = channel;
    last_load_time = System.currentTimeMillis()/1000;
    last_load = 0;
    ip = null;
  }

  public AP(String mac, int channel, String band)
  {
    this( channel);
    this.mac = mac;
    this.band = band;
  }
  
  public String getBand()
  {
    return band;
  }

  public int getChannel()
  {
    return channel;
  }

  public void setChannel(int channel)
  {
    this.channel = channel;
  }

  public int getInitialChannel()
  {
    return initial_channel;
  }

  public void setInitialChannel(int channel)
  {
    this.initial_channel = channel;
  }

  public String getMACAddress()
  {
    return mac;
  }

  public void updateLoad( long f_load)
  {
    long curt = System.currentTimeMillis()/1000;
    long period = curt - last_load_time;
    // Samples within the same second are ignored, and a counter that goes down keeps the old rate
    // and baseline; e.g. 1000 at t=100 then 1600 at t=110 gives a rate of 60.
    if ( 0 < period )
    {
      long delta_load = f_load - last_load;
      if ( 0 <= delta_load )
      {
        load_rate = (delta_load)/period;
        last_load = f_load;
        last_load_time = curt;
      }
    }
  }

  public long load()
  {
    return load_rate;
  }
  
  public void setIPAddress(String ip_add)
  {
    ip = ip_add;
  }
  
  public String getIPAddress()
  {
    return ip;
  }

  public String getWlanName()
  {
    return wlanName;
  }

  public void setWlanName(String wlanName)
  {
    this.wlanName = wlanName;
  }
  
  public static String getBand(int[] channels)
  {
    // Only the last channel is checked, and the array must be non-empty; e.g. {1,6,11} gives "b/g"
    // and {36,40} gives "a".
    if ( 13 < channels[channels.length - 1])
      return "a";
    else
      return "b/g";
  }
}
