/*
 * Handles RADIUS requests that carry EAP: it checks the Message-Authenticator, then takes an EAP
 * Response through Identity and PEAP handling, keeping per-conversation EAPState in the server's
 * session table keyed by the RADIUS State attribute. Each Response it processes ends in one reply
 * whose RADIUS code is chosen from the EAP code the method produced, plus an authentication
 * history record. The session is dropped on accept or reject.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.radius.session.AuthenticationHistoryImpl;

public class EAPHandler extends RadiusRequestHandler 
{
	public static final int ATTR_EAP_MESSAGE = 79;
	public static final int ATTR_MSG_AUTHENTICATOR = 80;
	
	public static final int EAP_CODE_INVALID = 0;
	public static final int EAP_CODE_REQUEST = 1;
	public static final int EAP_CODE_RESPONSE = 2;
	public static final int EAP_CODE_SUCCESS = 3;
	public static final int EAP_CODE_FAILURE = 4;

	public static final int EAP_TYPE_IDENTITY = 1;
	public static final int EAP_TYPE_NOTIFICATION = 2;
	public static final int EAP_TYPE_NAK = 3;
	public static final int EAP_TYPE_MD5 = 4;
	public static final int EAP_TYPE_OTP = 5;
	public static final int EAP_TYPE_GTC = 6;
	public static final int EAP_TYPE_PEAP = 25;
	public static final int EAP_TYPE_MS_EAP = 26;
	public static final int EAP_TYPE_MSCHAPV2 = 29;
	public static final int EAP_TYPE_EXTENSIONS = 33;
	
	EAPSessionTable eapsessionstate;
	private AuthenticationHistoryImpl authhist;

  public EAPHandler(RadiusServer server) 
  {
    super(server);
    eapsessionstate = server.getEAPSessionState();
    authhist = (AuthenticationHistoryImpl) server.getProxy().getAuthenticationHistory();
  }

  public boolean handled(RadiusPacket packet, byte[] secret) 
  {
    // All EAP-Message attributes are joined, since one EAP packet may span several of them.
    byte eapMessage[] = packet.getAttributeConcatValues(ATTR_EAP_MESSAGE);
    
    if (null != eapMessage)
    {
      byte msgatt80[] = packet.getAttributeValue(ATTR_MSG_AUTHENTICATOR);
      if (null != msgatt80)
      {
        byte rkey[] = packet.computeRequestAuthenticator(secret);
        if (!Utils.compareBytes(msgatt80, rkey)) 
        {
          // Bad shared secret.
          // Message-Authenticator is used as the authenticator field in the response (weird but true!).
          // Response packet cannot be created here and sent by the calling method (the response packet's
          // authenticator is computed from the secret, even if zeros are used in the authenticator field).  
          return true;
        }
      }
      else
      {
        // An EAP message without a Message-Authenticator is silently discarded.
        return true;
      }
      EAPPacket eap = new EAPPacket(eapMessage);
      int eapcode = eap.getCode();
      // Only EAP Responses are processed; other codes get no reply at all.
      switch (eapcode) 
      {
        case EAP_CODE_RESPONSE:
          doResponse(eap,packet,secret);
          break;
        default:
            break;
      }
    }
    
    // Returns true whenever an EAP-Message is present, even if the packet was discarded or was not
    // a Response, so the caller treats it as consumed.
    return (null!=eapMessage);
  }

  private void doResponse(EAPPacket eap, RadiusPacket packet, byte secret[]) 
  {
	  byte[] user = packet.getUser();
	  EAPState eapstate = null;
	  int eapMethodResponse = 0;
	  
	  int id = packet.getIdentifier();
	  RadiusResponse response = new RadiusResponse(id);
	  int eapdatatype = eap.getType();
	  eapstate = eapsessionstate.getEAPState(packet);

	  // A session that has stored a request id only accepts the Response to that request; a fresh
	  // session still holds -1 and accepts any id.
	  if(null != eapstate && !eapstate.checkEapRequestId(eap.getId()))
	  {  
	      // return without sending anything back; the peer will time out and resend the 
	      // original EAP-Request with the proper eapid
	      return;
	  }
	  
	  switch(eapdatatype)
	  {
		  case EAP_TYPE_IDENTITY:
		  	  byte[] state =  packet.getState();

		  	  // A conversation starts only from an Identity with no RADIUS State: a session is
		  	  // created, its id is copied into the request's State, and a PEAP start request goes
		  	  // out with the next EAP id (7 becomes 8, 255 wraps to 0).
		  	  if (null == state) 
		  	  {
		  		  eapstate = eapsessionstate.createEAPState();
		  		  eapstate.setState(EAPState.EAP_STATE_PEAP_REQUEST_PHASE1);
		  		  eapstate.setUsermac(packet.getUserMac());
		  		  eapstate.setUsername(new String(packet.getUser()).trim());
		  		  packet.setState(eapstate.getId());
		  		  new EAPPacket(EAP_CODE_REQUEST, EAP_TYPE_PEAP,(byte)(eap.getId()+1),PEAPPacket.startPacket()).embedInRadiusResponse(response);
		  		  eapMethodResponse = EAP_CODE_REQUEST;
		  	  } 
		  	  else
		  	  {
		  		  // An Identity sent inside an existing conversation ends it with a reject.
		  		  eapMethodResponse = EAP_CODE_FAILURE;
		  	  }
		  	  break;
		  case EAP_TYPE_PEAP:
			  eapstate = eapsessionstate.getEAPState(packet);
		  	  if (null != eapstate) 
		  	  {
		  		  PEAPMethod peapMethod = new PEAPMethod(server,user,secret);
		  		  eapMethodResponse = peapMethod.doPeapResponse(eap,eapstate,response,packet.getRequestAuthenticator());
		  	  } 
		  	  else
		  	  {
		  		  eapMethodResponse = EAP_CODE_FAILURE;
		  	  }
		  	  break;
		  // Notification leaves eapMethodResponse at 0, which falls to the default branch below
		  // and so gives a reject.
		  case EAP_TYPE_NOTIFICATION:
			  break;
		  case EAP_TYPE_NAK:
		  	  eapMethodResponse = EAP_CODE_FAILURE;
		  	  break;
		  default:
			  // An unknown type records the reason on the session; eapMethodResponse stays 0, so
			  // the reply is a reject.
			  eapstate = eapsessionstate.getEAPState(packet);
			  if (null != eapstate) 
			  {
			    eapstate.setEventdetail(EAPState.ESED_BAD_EAP_TYPE);
			  }
		  	  break;
	  }
  
		// return the appropriate radius code in a reply packet where the eap data
		//   is supplied by eapMethodResponse
		int returnCode = -1;
		switch(eapMethodResponse)
		{	
			case EAP_CODE_SUCCESS:
			  returnCode = RadiusServer.ACCESS_ACCEPT; // Access-Accept
			  // The record is written before the session is dropped and nulled, so the history
			  // still sees its details; nulling it also keeps the State attribute out of this
			  // reply.
			  authhist.createRecord(returnCode, eapstate);
			  if(null != eapstate)
			  {
			    eapstate.drop();
			  }
			  eapstate = null;
			  break;
			  
			case EAP_CODE_RESPONSE:
			  returnCode = RadiusServer.ACCESS_REQUEST; // Access-Request
			  break;
			  
    	case EAP_CODE_FAILURE:
    	  returnCode = RadiusServer.ACCESS_REJECT; // Access-Reject
        authhist.createRecord(returnCode, eapstate);
        if(null != eapstate)
        {
          eapstate.drop();
        }
        eapstate = null;
        break;
    	  
    	case EAP_CODE_REQUEST:
    	  returnCode = RadiusServer.ACCESS_CHALLENGE; // Access-Challenge
    	  // Remember the id of the EAP request just embedded, so the next Response must echo it to
    	  // pass the check above.
    	  EAPPacket associatedpacket = (EAPPacket) response.getAssociatedpacket();
        if (null != associatedpacket && null != eapstate)
        {
          eapstate.setEapRequestId(associatedpacket.getId());
        }
        authhist.createRecord(returnCode, eapstate);
    	  break;
    	  
    	default:
        returnCode = RadiusServer.ACCESS_REJECT; // Access-Reject
        authhist.createRecord(returnCode, eapstate);
        if(null != eapstate)
        {
          eapstate.drop();
        }
        eapstate = null;
        break;
		}
		
		response.setCode(returnCode);
		// Only replies that keep the conversation open, a challenge or the request code, carry
		// State back to the peer.
		if (null != eapstate)
		{
			// State attribute
			response.addAttribute(RadiusPacket.RADIUS_ATTR_STATE,eapstate.getId());			
		}
		
		server.respond(response.createResponsePacket(packet,secret,true));
  }
}
