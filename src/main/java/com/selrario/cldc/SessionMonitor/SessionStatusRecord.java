package com.selrario.cldc.SessionMonitor;

import com.selrario.cldc.DataPath.GenericRecord;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.clustermembership.InvocationFailureException;
import com.selrario.cldc.deviceconfiguration.ElementNotFoundException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.radius.session.AuthenticationHistory;
import com.selrario.cldc.radius.session.AuthenticationRecord;
import com.selrario.cldc.util.Log;

/**
 * Class: SessionStatusRecord
 * <p/>
 * Shows the state of a client session beyond where the association record
 * leaves off: RADIUS authentication details, error rate, traffic averages
 * and the location of the node.
 */

public class SessionStatusRecord extends GenericRecord {
	private static final String AUTH_USERNAME = "auth_username", AUTH_EVENT = "auth_event", AUTH_EVENT_DETAIL = "auth_event_detail";
	private static final String TX_RETRY_FAILED = "tx_retry_failed",
								TX_PACKETS = "tx_packets",
								TX_BYTES = "tx_bytes",
								RX_BYTES = "rx_bytes",
								ERROR_RATE = "error_rate",
								TX_AVERAGE = "tx_average",
								RX_AVERAGE = "rx_average",
								LOCATION = "location";

	/**
	 * The order matters: association fields first, then auth fields, which overwrite any of the
	 * same name. Synthetics are then computed from the merged counters, and location is set last.
	 */
	public SessionStatusRecord(OrchestratorNode node,
							   AssociationRecord associationRecord,
							   AuthenticationHistory authenticationHistory) {
		
		mergeIn(associationRecord);
		
		// take the authentication history from Radius if there 
		// is an entry to it.
		AuthenticationRecord authenticationRec = authenticationHistory
				.recordForMac(associationRecord.staMac());
		
		// see if there is a RADIUS history for the association we are examining.
		if (null != authenticationRec) {
			// Set only when the history holds a record for this station MAC; otherwise these
			// fields are absent.
			field(AUTH_USERNAME, authenticationRec.userName);
			field(AUTH_EVENT, authenticationRec.authenticationEvent);
			field(AUTH_EVENT_DETAIL, authenticationRec.eventDetail);
		} 
		
		// Must follow mergeIn, since it reads the tx and rx counters copied from the association
		// record.
		calculateSynthetics();
		
		// A missing location is logged and the record is still built without that field.
		try {
			field(LOCATION, node.configurationModel().getOrchestratorConfig().location());
		} catch (ElementNotFoundException e) {
			error(e);
		}
	}


	private void error(ElementNotFoundException e) {
		Log.error("SessionStatusRecord",e);
	}


	private void calculateSynthetics() {
		calculateErrorRate();
		mapAverages();
		
	}


	/**
	 * The averages hold the same values as the byte totals, e.g. tx_bytes 5000 gives tx_average
	 * 5000.
	 */
	private void mapAverages() {
		intField(TX_AVERAGE, intField(TX_BYTES));
		intField(RX_AVERAGE, intField(RX_BYTES));
	}


	/**
	 * Integer percentage, truncated: 3 failed of 40 packets gives 300 / 40 = 7. With zero packets
	 * the rate stays 0, with no division. 100 * failed overflows int once failed exceeds 21474836.
	 */
	private void calculateErrorRate() {
		int failed = intField(TX_RETRY_FAILED);
		int transmitted = intField(TX_PACKETS);
		int errorRate = 0;
		if (transmitted > 0)
			errorRate = 100 * failed / transmitted;
		intField(ERROR_RATE, errorRate);
	}

	/**
	 * Fields are taken as sent by the remote member; synthetics are not recomputed.
	 */
	public SessionStatusRecord(XMLRecord xmlRecord) throws InvocationFailureException, XMLRepresentationException {
		makeFromXMLRecord(xmlRecord);
	}

	public String typeName() {
		return "SessionStatusRecord";
	}

	public String staMac() {
		return field(AssociationRecord.STA_MAC);
	}

	/**
	 * Throws NumberFormatException when inactive_msec is absent or not an integer.
	 */
	public int age() {
		return Integer.parseInt((String) data.get(AssociationRecord.INACTIVE_MSEC));
	}

}
