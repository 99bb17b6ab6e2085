/*
 * Holds one station association as named string fields: the station and radio MACs given by the
 * caller, plus each name/value pair from the station's file whose name passes valid. age reads
 * inactive_msec as an integer.
 */
package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.NameValuePair;
import com.selrario.cldc.DataPath.NameValuePairFileReader;

public class AssociationRecord extends GenericRecord {
	private static final String INVALID_CHARS = " []";
	private static final String TYPE = "AssociationRecord";
	private static final String AP_MAC = "ap_mac";
	static final String STA_MAC = "sta_mac", INACTIVE_MSEC = "inactive_msec";

	/**
	 * @param staMac peer mac of association
	 * @param apMac mac of AP Interface
	 * @param nvr reader from which to pick remaining fields and values.
	 */
	public AssociationRecord(String staMac, String apMac, NameValuePairFileReader nvr) {
		data.put(STA_MAC, staMac);
		data.put(AP_MAC, apMac);
		// Null pairs from the reader are skipped rather than stored.
		while (nvr.hasMoreElements()) {
			NameValuePair nv = (NameValuePair) nvr.nextElement();
			if (nv != null)
				if (valid(nv.getName()))
					data.put(nv.getName(), nv.getValue());
		}
	}
	
	/**
	 * Rejects a name when a space, '[' or ']' appears after its first character, so "tx bytes" is
	 * dropped while "tx_bytes" is kept.
	 */
	private boolean valid(String name) {
		for (int i = 0; i<INVALID_CHARS.length();i++)
			if (name.indexOf(INVALID_CHARS.charAt(i))>0)
				return false;
		return true;
	}

	public String staMac() {
		return (String)data.get(STA_MAC);
	}
	
	public String apRadioMac() {
		return (String)data.get(AP_MAC);
	}
	
	public int age() {
		return Integer.parseInt((String) data.get(INACTIVE_MSEC));
	}
	
	public String typeName() {
		return TYPE;
	}
}
