/*
 * Gathers the neighbor records reported by this node's hostapd radios and stamps each with facts
 * about the radio that heard it and about this host. currentRecords walks either the one radio
 * given by name or every radio, reads that radio's MAC, band, channel, load and SSID once, then
 * writes them onto each of its neighbor records.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.hostapd.HostAPD;
import com.selrario.cldc.hostapd.HostAPDRadio;
import com.selrario.cldc.orchestrator.AdminInterface;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.radius.Utils;

import java.util.Enumeration;
import java.util.Vector;

public class WirelessNeighborhoodModel
{
    private String name = null;
    /**
     * Replaced at the start of each currentRecords call; an Enumeration returned by an earlier
     * call still walks its own older Vector.
     */
    private Vector records = new Vector();

    /**
     * Field keys written onto each neighbor record; WirelessNeighborhoodRecord reads them back,
     * parsing the channel as an int and the load as a long.
     */
    public static final String HOST_MAC = "host_mac";
    public static final String HOST_BAND = "host_band";
    public static final String HOST_CHANNEL = "host_channel";
    public static final String HOST_IP = "host_ip";
    public static final String HOST_LOAD = "host_load";
    public static final String HOST_NAME = "host_name";
    public static final String HOST_LOCATION = "host_location";
    public static final String HOST_SSID = "host_ssid";
    
    private OrchestratorNode node;
    
    public WirelessNeighborhoodModel(OrchestratorNode node, String name)
    {
        this.name = name;
        this.node = node;
    }

    /**
     * Without a name, currentRecords covers every radio that HostAPD lists.
     */
    public WirelessNeighborhoodModel(OrchestratorNode node)
    {
        this.node = node;
    }

    public Enumeration currentRecords()
    {
        // Each call starts a fresh list, so records of earlier calls are not returned again.
        records = new Vector();
        HostAPD hostAPD = HostAPD.getHostAPD();
        
        Enumeration radios = null;
        if (name != null)
        {
            Vector one_radio = new Vector();
            one_radio.addElement(hostAPD.getRadio(name));
            radios = one_radio.elements();
        }
        else
        {
            radios = hostAPD.radios().elements();
        }

        // The host IP comes from the br0 interface and is the same for every radio in this call.
        AdminInterface adi = new AdminInterface("br0");
        String host_ip = adi.ipAddress();
        
        while (radios.hasMoreElements())
        {
            HostAPDRadio radio = (HostAPDRadio) radios.nextElement();
            String radio_name = radio.name();

            WirelessInterface wif = new WirelessInterface(radio_name);
            String radio_mac = wif.getHardwareAddress();
            String host_band = hostAPD.getRadioBand(radio_name);
            String host_channel = hostAPD.getRadioChannel(radio_name);
            String host_load = hostAPD.getRadioLoad(radio_name);
            // The SSID is stored as the Utils.plainHex form of its default-charset bytes, not as
            // raw text.
            String host_ssid = Utils.plainHex(hostAPD.getSSID(radio_name).getBytes());
            
            Enumeration neighborhood = radio.Neighbors();
            
            while (neighborhood.hasMoreElements())
            {
                WirelessNeighborhoodRecord wnr = (WirelessNeighborhoodRecord) neighborhood.nextElement();
                // These calls change the record object the radio returned; every neighbor of this
                // radio gets the same host values.
                wnr.field(HOST_MAC, radio_mac);
                wnr.field(HOST_BAND, host_band);
                wnr.field(HOST_CHANNEL, host_channel);
                wnr.field(HOST_LOAD, host_load);
                wnr.field(HOST_IP, host_ip);
                wnr.field(HOST_NAME, radio_name);
                wnr.field(HOST_SSID, host_ssid);
                
                try 
                {
                    wnr.field(HOST_LOCATION, node.configurationModel().getOrchestratorConfig().location());
                }
                catch (ElementNotFoundException enfe)
                {
                    // A missing location element leaves the literal "unset" instead of failing the
                    // whole gather.
                    wnr.field(HOST_LOCATION, "unset");
                }
                records.addElement(wnr);
            }
        }
        
        return records.elements();
    }
}
