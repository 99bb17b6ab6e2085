package com.selrario.cldc.radius;

import com.selrario.cldc.ssl.OpenSSL;

import java.security.SecureRandom;
import java.util.Hashtable;

public class CHAPMethod 
{
  private RadiusServer server;
	private byte[] user;					// user name not including a null terminator
	private byte[] secret;				// secret not including a null terminator
	public static final int CHAP_CHALLENGE = 1;
	public static final int CHAP_RESPONSE = 2;
	private static Hashtable userchallenges = new Hashtable();
	private static final SecureRandom challengeRandom = new SecureRandom();
	

  public CHAPMethod(RadiusServer server, byte[] user, byte[] secret) {
    super();
    this.server = server;
    this.user = user;
    this.secret = secret;
  }
  
  //generate a chap challenge for a given user
  private byte[] generateChapChallenge(byte[] user) {
    byte digest[] = new byte[16];
    challengeRandom.nextBytes(digest);
    //store the generated challenge in a table so that it can be matched against
    //the response later
    userchallenges.put(new String(user), digest);
    return digest;
  }
	private byte[] createChallenge() {
		byte challenge[] = generateChapChallenge(user);
		server.getSystemName();
		byte buf[] = new byte[1+challenge.length];
		buf[0] = (byte)(0xFF & challenge.length);
		System.arraycopy(challenge, 0, buf, 1, challenge.length);
		return buf;
	}
	private boolean verifyChallenge (byte[] challenge, byte chapid) {
		byte challenge2[] = (byte[])userchallenges.remove(new String(user)); // a challenge is answered once
		byte password[] = server.getPlaintextPassword(user);
		
		if (null == challenge2 || null == password)
		{
			return false;
		}
		byte tmpbuf[] = new byte[1+password.length+challenge2.length];
		byte digest[] = new byte[16];
		tmpbuf[0] = chapid;
		System.arraycopy(password, 0, tmpbuf, 1, password.length);
		System.arraycopy(challenge2, 0, tmpbuf, 1+password.length, challenge2.length);
		OpenSSL md5crypt = new OpenSSL();
		md5crypt.md5(tmpbuf, tmpbuf.length, digest);
		// skip first byte of challenge since that's just the length
		if (Utils.compareBytes(challenge, 1, digest, 0)) {
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Respond to a CHAP response in an EAP request. If this CHAP response was initiated as an MS-CHAPv2 response,
	 * this method must be called on behalf of the MS-CHAPv2 object.
	 * @param request
	 * @param response
	 */
	public int doChapResponse(EAPPacket request, RadiusResponse response) 
	{
	    EAPPacket responsePacket = doChapResponse(request.getTypeData(), request.getId());
	    
	    responsePacket.embedInRadiusResponse(response);
	    
	    return responsePacket.getCode();
	}
	
	/**
	 * Respond to a CHAP response. If this CHAP response was initiated as an MS-CHAPv2 response, this method
	 * must be called on behalf of the MS-CHAPv2 object.
	 * @param typeData
	 * @param id
	 */
	public EAPPacket doChapResponse(byte[] typeData, byte id)
	{
	    String userstr = (null!=user)?new String(user,0,user.length):"<Unknown>";
	    int result;
	    
	    if(verifyChallenge(typeData,id))
    {
        result = EAPHandler.EAP_CODE_SUCCESS;
    }
    else
    {
        result = EAPHandler.EAP_CODE_FAILURE;
    }
	    
	    return new EAPPacket(result,id);
	}
	
	/**
	 * Respond to an EAPPacket request with a CHAP challenge. This method is not used for MS-CHAPv2 challenges.
	 * @param request
	 * @param response
	 */
	public int doChapChallenge(EAPPacket request, RadiusResponse response) 
	{
	    byte[] challenge = createChallenge();
	    
	    EAPPacket responsePacket = new EAPPacket(EAPHandler.EAP_CODE_REQUEST,
	            EAPHandler.EAP_TYPE_MD5,(byte)(request.getId()+1),challenge);
	    
	    responsePacket.embedInRadiusResponse(response);
	    
	    return EAPHandler.EAP_CODE_REQUEST;
	}
	
	/**
	 * Generate a CHAP challenge. This method is not used for MS-CHAPv2 challenges.
	 * @param id The EAP ID for the challenge. This is very likely to be the request ID in the EAP request.
	 */
	public EAPPacket doChapChallenge(byte id)
	{
	    byte[] challenge = createChallenge();
	    return new EAPPacket(EAPHandler.EAP_CODE_REQUEST,EAPHandler.EAP_TYPE_MD5,(byte)(id+1),challenge);
	}
}
