package com.selrario.cldc.hostapd;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.radius.Utils;
import com.selrario.cldc.util.SimpleTsvParser;

/**
 * The NeighboringAP class is used to represent the specifics of a single neighboring
 * access point.  That access point usually is reported via HostAPD in the
 * neighbors list.
 */
public class NeighboringAP extends GenericRecord
{
  private static final String MAC_ADDRESS = "mac_address";
  private static final String BEACON_INTERVAL = "beacon_interval";
  private static final String CAPABILITY = "capability";
  private static final String SSID = "ssid";
  private static final String WPA = "wpa";
  private static final String PHY_TYPE = "phy_type";
  private static final String CHANNEL = "channel";
  private static final String RATE = "rate";
  private static final String SIGNAL = "signal";
  private static final String ERP = "erp";
  private static final String RX_BEACON_COUNT = "rx_beacon_count";
  private static final String LAST_BEACON_TIMESTAMP = "last_beacon_timestamp";
  private static final String SUPPORTED_RATES = "supported_rates";

  /**
   * The B/G band.
   */
  public static final String BAND_B_G = "b/g";

  /**
   * The A band.
   */
  public static final String BAND_A = "a";

  /**
   * The unknown band.
   */
  public static final String BAND_UNKNOWN = "unknown";


  /**
   * The type of the records.
   */
  private static final String TYPE = "NeighboringAP";

  /**
   * Initialize a record for yet to be filled out DataRecord.
   */
  protected NeighboringAP()
  {
    super();
  }

  /**
   * Populate this record with the contents of a single line.
   *
   * @param recordLine that is tab separated field that make up this record.
   */
  public NeighboringAP(String recordLine)
  {
    super();
    SimpleTsvParser stp = new SimpleTsvParser(recordLine);

    // now step through each one.
    field(MAC_ADDRESS, stp.nextField());
    field(BEACON_INTERVAL, stp.nextField());
    field(CAPABILITY, stp.nextField());
    field(SSID, Utils.plainHex(stp.nextField().getBytes()));
    field(WPA, stp.nextField());
    field(PHY_TYPE, stp.nextField());
    field(CHANNEL, stp.nextField());
    field(RATE, stp.nextField());
    field(SIGNAL, stp.nextField());
    field(ERP, stp.nextField());
    field(RX_BEACON_COUNT, stp.nextField());
    field(LAST_BEACON_TIMESTAMP, stp.nextField());
    field(SUPPORTED_RATES, stp.nextField());
  }

  public String typeName()
  {
    return TYPE;
  }

  public String macAddress()
  {
    return field(MAC_ADDRESS);
  }

  public int channel()
  {
    return Integer.parseInt(field(CHANNEL));
  }

  public int signal()
  {
    return Integer.parseInt(field(SIGNAL));
  }

  public String lastBeaconTime()
  {
    return field(LAST_BEACON_TIMESTAMP);
  }

  public int beaconInterval()
  {
    return Integer.parseInt(field(BEACON_INTERVAL));
  }

  public long lastBeaconTS()
  {
    return Long.parseLong(field(LAST_BEACON_TIMESTAMP));
  }

  public int rate()
  {
    return Integer.parseInt(field(RATE));
  }

  public String ssid()
  {
    String s = field(SSID);

    return s;
  }

  /**
   * Get the band near this access point's band. There are three bands:
   * <UL>
   * <LI> NeighboringAP.BAND_B_G - the 2.4 bands
   * <LI> NeighboringAP.BAND_A - the 5 GHz band
   * <LI> NeighboringAP.BAND_UNKNOWN - for an unidentified radio types.
   * </UL>
   *
   * @return the band
   */
  public String band()
  {
    int phyType = Integer.parseInt(field(PHY_TYPE));
    switch (phyType)
    {
      case 4:
      case 7:
        return BAND_B_G;
      case 8:
      case 256:
        return BAND_A;
    }

    return BAND_UNKNOWN;
  }
}
