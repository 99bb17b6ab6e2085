package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.RecordCollection;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;

import java.util.Enumeration;
import java.util.Hashtable;

class MacsRecord extends com.selrario.cldc.Activation.RecordCollection {

	public MacsRecord() {
		super();
	}

	public String typeName() {
		return "macs";
	}

	// add a record for a Mac from an AP from the AP records hash
	void addMac(Hashtable aps, String nmac, String ssid) {

		StringBuffer sbss = new StringBuffer();
		Enumeration e = aps.keys();
		while (e.hasMoreElements()) {
			String apip = (String) e.nextElement();
			APTally ap = (APTally) aps.get(apip);
			if (0 != sbss.length())
				sbss.append(",");
			sbss.append(ap.getSS(nmac));
		}
		addMac(mapmac(nmac), sbss.toString(), ssid);
	}

	private void addMac(String nmac, String ss, String ssid) {
		try {
			add(
					new XMLRecord(
							("<" + nmac + "><ss>" + ss + "</ss><ssid>" + ssid + "</ssid></" + nmac + ">")
									.getBytes()));
		} catch (XMLRepresentationException e) {
			e.printStackTrace();
		}
	}

	// XMLRecord type tags cannot start out with a digit, hence we map out
	// MAC addresses with a preceding _ (because *they* can, of course).
	private String mapmac(String nmac) {
		return "_" + nmac.replace(':', '_');
	}
}
