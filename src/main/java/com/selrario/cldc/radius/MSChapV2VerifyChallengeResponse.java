/*
 * Carries the values verifyChallenge recorded for one MS-CHAPv2 attempt and turns them into the
 * CHAP reply. On success this is a success packet carrying the authenticator response computed
 * from those values; otherwise it is a failure packet whose text embeds the authenticator
 * challenge in hex. The setters store the arrays by reference, and generateResponsePacket must
 * come after them because it reads the fields.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.ssl.SSLParameterException;

public class MSChapV2VerifyChallengeResponse {

    byte[] hashedpassword;
    byte[] ntResponse;
    byte[] peerChallenge;
    byte[] authenticatorChallenge;
    byte[] userName;
    byte chapid;
    boolean success;

    public MSChapV2VerifyChallengeResponse() {
    }

    public void setAuthenticatorChallenge(byte[] challenge) {
        authenticatorChallenge = challenge;
    }

    public void setNtResponse(byte[] b) {
        ntResponse = b;
    }

    public void setHashedPassword(byte[] pass) {
        hashedpassword = pass;
    }

    public void setPeerChallenge(byte[] chall) {
        peerChallenge = chall;
    }

    public void setUserName(byte[] name) {
        userName = name;
    }

    public void setSuccess(boolean b) {
        success = b;
    }

    public CHAPPacket generateResponsePacket() throws SSLParameterException {

        CHAPPacket pak = null;
        // success defaults to false, so an object whose setters were never called takes the
        // failure branch.
        if (success) {
            MSCHAPV2Method eng = new MSCHAPV2Method(null, null, null); //The methods here do not need a server or user here.
            byte record[] = eng.generateAuthenticatorResponse(hashedpassword,
                    ntResponse,
                    peerChallenge,
                    authenticatorChallenge,
                    userName);
            pak = new CHAPPacket(CHAPPacket.CHAP_SUCCESS,
                                 chapid,
                                 record, (byte) record.length);

        } else {
            // The failure text needs authenticatorChallenge to be set, since both its length and
            // its hex form are read.
            StringBuffer sb = new StringBuffer("E=691 R=1 C=");
            sb.append(Utils.hexstr(authenticatorChallenge,
                                   authenticatorChallenge.length));
            sb.append(" V=3");
            byte record[] = sb.toString().getBytes();
            pak = new CHAPPacket(CHAPPacket.CHAP_FAILURE, chapid,
                                 record, (byte) record.length);
        }
        return pak;
    }

    public void setChapid(byte id) {
        chapid = id;
    }
}
