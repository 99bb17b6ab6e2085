package com.selrario.cldc.channelplanner;

import com.selrario.cldc.Activation.RecordCollection;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;

class IPsRecord extends com.selrario.cldc.Activation.RecordCollection {

	public IPsRecord() {
		super();
	}
	
	public String typeName() {
		return "ips";
	}

	public void addIP(String ip, String loc) {
		// The location is free text, so its markup characters are escaped.
		StringBuffer escapedLoc = new StringBuffer();
		appendData(escapedLoc, loc);
		try {
			add(
					new XMLRecord(("<" + mapip(ip) + 
							"><loc>" + escapedLoc + 
							"</loc></" + mapip(ip) + ">").getBytes()));
		}
		catch(com.selrario.cldc.DataPath.XMLRepresentationException xre) {
			xre.printStackTrace();
		}
	}
	
	// XMLRecord type tags cannot start out with a digit, hence we map out
	// IP addresses with a preceding _ (because *they* can, of course).
	private String mapip(String ip) {
		return "_" + ip.replace('.','_');
	}
}
