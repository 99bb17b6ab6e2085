package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.clustermembership.InvocationFailureException;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class: SessionStatusTable
 * <p/>
 * The session status table can be regarded as a more condensed report of
 * the most recently available stats on a particular association, indexed
 * primarily by the MAC id of the association.
 */
public class SessionStatusTable {
	private final Hashtable table = new Hashtable();
	
	/**
	 * A failing monitor is skipped silently. Its getCurrentRecords either returns all records or
	 * throws first, so nothing partial is added.
	 */
	public void addRecords(LocalSessionMonitor localSessionStatus) {
		try {
			for (Enumeration e = localSessionStatus.getCurrentRecords(); e.hasMoreElements();)
				addRecord((SessionStatusRecord) e.nextElement());
		} catch (InvocationFailureException e) {
		}
	}
	
	private synchronized void addRecord(SessionStatusRecord newRecord) {
		// only add a record if it is the common member with most recent update. 
		if (mostRecentForMac(newRecord)) {
			table.put(newRecord.staMac(), newRecord);
		}
	}

	private void debug(String s) {
		Log.debug("SessionStatusTable", s);
	}
	
	/**
	 * One record per station MAC, in no defined order.
	 */
	public Enumeration records() {
		return table.elements();
		
	}

	/**
	 * Keeps the record with the lowest age, e.g. an existing 1200 is replaced by a new 300. On
	 * equal age the record already in the table stays.
	 */
	private boolean mostRecentForMac(SessionStatusRecord newRecord) {
		// check for an existing record.
		SessionStatusRecord existingRecord = (SessionStatusRecord) table.get(newRecord.staMac());
		// if null, we can instantly put it in.
		if (null == existingRecord)
			return true;
		// ok, if we found a pre-existing thing, compare the age. 
		if (newRecord.age() < existingRecord.age())
			return true;
		// pre existing record is better, so return false. 
		return false;
	}

}
