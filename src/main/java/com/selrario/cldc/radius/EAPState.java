package com.selrario.cldc.radius;

import com.selrario.cldc.ssl.SSLMem;

import java.util.Hashtable;

public class EAPState 
{
	public static final int EAP_STATE_PEAP_REQUEST_PHASE1 = 1;
	public static final int EAP_STATE_PEAP_REQUEST_PHASE2 = 2;
	public static final int EAP_STATE_PEAP_REQUEST_MSCHAPV2 = 3;
	public static final int EAP_STATE_PEAP_REQUEST_MD5 = 4;
	public static final int EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_1 = 5;
	public static final int EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_2 = 6;
	public static final int EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_1 = 7;
	public static final int EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_2 = 8;
	public static final int EAP_STATE_EAP_MD5_START = 10;
	
	public static final int ESED_NONE = 0;
	public static final int ESED_AUTHENTICATED = 1;
	public static final int ESED_BAD_CREDENTIALS = 2;
	public static final int ESED_REAUTHENTICATED = 3;
	public static final int ESED_BAD_EAP_TYPE = 4;
	public static final int ESED_PEAP_PROTOCOL_FAILURE = 5;
	public static final int ESED_MSCHAPV2 = 6;
	public static final int ESED_INTERNAL_ERROR = 7;
	public static final String ESEDS_NONE = "No more information";
	public static final String ESEDS_AUTHENTICATED = "Succesful authentication";
	public static final String ESEDS_BAD_CREDENTIALS = "Bad credentials supplied";
	public static final String ESEDS_REAUTHENTICATED = "Succesful reauthentication";
	public static final String ESEDS_BAD_EAP_TYPE = "Bad EAP type in protocol";
	public static final String ESEDS_PEAP_PROTOCOL_FAILURE = "PEAP protocol failure";
	public static final String ESEDS_MSCHAPV2 = "MSChapV2";
	public static final String ESEDS_INTERNAL_ERROR = "Internal error";
	
	private SSLMem sslfilter = null;
	private int state;
	private int eap_request_id;
	private byte[] id;
	private byte[] mpperecvkey;
	private byte[] mppesendkey;
	private Hashtable sessiontable;
	private String username;
	private String usermac;
	private int eventdetail;
	private long ts;
	
	private EAPState() {}
  
	public EAPState(byte[] id, Hashtable sessiontable) 
	{
		this.id = id;
		this.sessiontable = sessiontable;
		this.mpperecvkey = null;
		this.mppesendkey = null;
		this.eventdetail = 0;
		this.ts = System.currentTimeMillis();
		eap_request_id = -1;
	}
	
	/**
	 * Set the EAP request ID currently being waited on to complete this conversation. If this ID does not
	 * match a received response, the response should be dropped, but no further action should be taken.
	 * @param requestId EAP request ID.
	 */
	public void setEapRequestId(int requestId)
	{
	    eap_request_id = (0xFF & requestId);
	}
	
	/**
	 * Check that an EAP response ID matches the currently saved ID for this client.
	 * @param responseId EAP response ID.
	 * @return <b>true</b> if this EAP ID matches the currently saved ID, <b>false</b> otherwise.
	 */
	public boolean checkEapRequestId(byte responseId)
	{
	    // The default initialization value for eap_request_id is -1, which is not a value
	    // which could possibly match; the special value is used to allow all IDs to pass.
	    
	    if(eap_request_id == -1)
	    {
	        return true;
	    }
	    return (byte)(0xFF & eap_request_id) == responseId;
	}
	
	public int getEapRequestId()
	{
	    return eap_request_id;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}
	public SSLMem getSslfilter() {
		return sslfilter;
	}
	public void setSslfilter(SSLMem sslfilter) {
		this.sslfilter = sslfilter;
	}
	public byte[] getId() {
		return id;
	}
	public void drop() 
	{
		// the session table is keyed by the string form of the id
		sessiontable.remove(new String(id));
		if (null != sslfilter) 
		{
			sslfilter.close();
		}
		sslfilter = null;
	}
	public boolean isStale() 
	{
		return System.currentTimeMillis() - ts > (long) 100000 ;
	}

	public byte[] getMpperecvkey() {
		return mpperecvkey;
	}

	public byte[] getMppesendkey() {
		return mppesendkey;
	}

	public Hashtable getSessiontable() {
		return sessiontable;
	}

	public void setMpperecvkey(byte[] mpperecvkey) {
		this.mpperecvkey = mpperecvkey;
	}

	public void setMppesendkey(byte[] mppesendkey) {
		this.mppesendkey = mppesendkey;
	}

	public void setSessiontable(Hashtable sessiontable) {
		this.sessiontable = sessiontable;
	}

	public String getUsermac() {
		return usermac;
	}

	public String getUsername() {
		return username;
	}

	public void setUsermac(String usermac) {
		this.usermac = usermac;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getEventdetail() {
		return eventdetail;
	}

	public void setEventdetail(int eventdetail) {
		this.eventdetail = eventdetail;
	}

	public static String getEventDetailString(int eventDetail) {
		switch(eventDetail) {
		case ESED_REAUTHENTICATED:
			return ESEDS_REAUTHENTICATED;
		case ESED_AUTHENTICATED:
			return ESEDS_AUTHENTICATED;
		case ESED_BAD_CREDENTIALS:
			return ESEDS_BAD_CREDENTIALS;
		case ESED_BAD_EAP_TYPE:
			return ESEDS_BAD_EAP_TYPE;
		case ESED_PEAP_PROTOCOL_FAILURE:
			return ESEDS_PEAP_PROTOCOL_FAILURE;
		case ESED_MSCHAPV2:
			return ESEDS_MSCHAPV2;
		case ESED_INTERNAL_ERROR:
			return ESEDS_INTERNAL_ERROR;
		case ESED_NONE:
		default:
			return ESEDS_NONE;
		}
	}
}
