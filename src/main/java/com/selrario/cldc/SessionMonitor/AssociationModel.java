/*
 * Lists the current wireless station associations by reading directories under /proc.
 * currentRecords walks each interface entry under /proc/net/ieee80211, readStations walks that
 * interface's sta/ directory, and each station entry becomes an AssociationRecord read from its
 * own path. Every record gets the same radio MAC given to the constructor.
 */
package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.DataPath.NameValuePairFileReader;
import com.selrario.cldc.linuxfstools.DirectoryReader;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds association records for every station listed under
 * /proc/net/ieee80211/&lt;interface&gt;/sta/.
 */

public class AssociationModel {

	private String radioMac;
	private final String interfacesDirectory = "/proc/net/ieee80211";
	
	public AssociationModel(String mac) {
		radioMac = mac;
	}
	
	private AssociationRecord recordForStation(String sta, String path) {
		NameValuePairFileReader reader = new NameValuePairFileReader(path);
		return new AssociationRecord(sta, radioMac, reader);
	}
	
	public Enumeration currentRecords() {
		Vector v = new Vector();
		
		DirectoryReader dirReader = new DirectoryReader();
		dirReader.openDirectory(interfacesDirectory);
		
		String interfaceName = dirReader.readDirectory();
		// Entries for which navReference returns true are skipped. Each other entry is treated as
		// an interface, so for "wifi0" the stations are read from
		// "/proc/net/ieee80211/wifi0/sta/".
		while (interfaceName != null) {
			if (!dirReader.navReference(interfaceName))
				readStations(v,interfacesDirectory+"/"+interfaceName+"/sta/");
			interfaceName = dirReader.readDirectory();
		}
		
		dirReader.closeDirectory();
		return v.elements();
	}
	
	private void debug(String s) {
		Log.debug("AssociationModel", s);
	}
	
	private void readStations(Vector v, String dirPath) {
		DirectoryReader dirReader = new DirectoryReader();
		dirReader.openDirectory(dirPath);
		
		String staMac = dirReader.readDirectory();
		while (staMac != null) {
			if (!dirReader.navReference(staMac))
				v.addElement(recordForStation(staMac,dirPath+"/"+staMac));
			staMac = dirReader.readDirectory();
		}
		
		dirReader.closeDirectory();
	}
}
