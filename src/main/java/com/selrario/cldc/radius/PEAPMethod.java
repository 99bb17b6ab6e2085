package com.selrario.cldc.radius;

import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.ssl.SSL;
import com.selrario.cldc.ssl.SSLMem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the MSCHAPV2 or CHAP method of EAP type 25
 */

public class PEAPMethod {

    RadiusServer server; // Server
    byte[] secret;
    byte[] user;

    // Storage for EAP fragments, keyed by state id.
    private static Hashtable fragtable = new Hashtable();

    // Maximum size of the buffers we use for OpenSSL.
    private final int TLS_BUFFER_SIZE = 2048;

    public PEAPMethod (RadiusServer server, byte[] user, byte[] secret)
    {
        this.server = server;
        this.secret = secret;
        this.user = user;
    }

    private void debug(String msg) {
        return;
    }
    // Special method for doing PEAP. This tests the result of result processed tunnel data
    /**
     * @param eap
     * @param state
     * @param resp
     * @param requestAuthenticator passed on to the TLS processing
     * @return code for outcome of doing this
     */
    public int doPeapResponse(EAPPacket eap, EAPState state,
                              RadiusResponse resp, byte[] requestAuthenticator) {
        byte[] tdata = null;
        byte[] temptdata = null;
        int msgsize = 0;
        int retcode = 0;
        PEAPPacket peap = new PEAPPacket(eap.getTypeData());
        byte eapId = eap.getId();
        boolean bLbit = 0 != (peap.getFlags() & PEAPPacket.LBIT);
        boolean bMbit = 0 != (peap.getFlags() & PEAPPacket.MBIT);

        // Check if there is more than one fragment in this peap message.
        if ((bMbit || bLbit)) {
            Vector tunneldata = (Vector)fragtable.get(state.getId());
            if (null == tunneldata) {
                if (bLbit) {
                    tunneldata = new Vector();
                    fragtable.put(state.getId(), tunneldata);
                }
                else {
                    state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                    return EAPHandler.EAP_CODE_FAILURE; // we do not have previous fragments and this is not the first one. This is wierd. not a valid peap packet.
                }
            }
            // Add the data and size to the list.
            msgsize = peap.getMsgLength();
            tunneldata.addElement(new Integer(msgsize));
            tunneldata.addElement(peap.getTLSData());
            if (bMbit) {
                // Send acknowlegement.
                EAPPacket tosend = new EAPPacket(EAPHandler.EAP_CODE_REQUEST, EAPHandler.EAP_TYPE_PEAP, (byte)(eapId+1), new byte[0]);
                tosend.embedInRadiusResponse(resp);
                return EAPHandler.EAP_CODE_REQUEST; // request has been sent. nothing else to do here.
            }
            // ****Reassemble the rx fragments
            // get message size.
            msgsize = ((Integer)tunneldata.elementAt(0)).intValue();
            // sizes and fragments alternate in the list
            int total = 0;
            for (int i = 1; i < tunneldata.size(); i += 2) {
                total += ((byte[])tunneldata.elementAt(i)).length;
            }
            // remove fragment hashtable entry
            fragtable.remove(state.getId());
            if (msgsize < 0 || total != msgsize) {
                state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                return EAPHandler.EAP_CODE_FAILURE; // fragments do not add up to the announced message length.
            }
            temptdata = new byte[msgsize];
            // now do the concats
            int offset = 0; // offset into rxtdata where fragement is copied.
            for (int i = 1; i < tunneldata.size(); i += 2) {
                byte td[] = (byte[])tunneldata.elementAt(i);
                System.arraycopy(td, 0, temptdata, offset, td.length);
                offset += td.length;
            }
        }
        else {
            temptdata = peap.getTLSData();
        }
        if (null != temptdata) {
            retcode = processTLSPacket(temptdata, peap.getVersion(), eapId, state, resp, requestAuthenticator);
        }
        else {
            state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
            retcode = EAPHandler.EAP_CODE_FAILURE;
        }
        return retcode;
    }

    // Handle the TLS part of PEAP packet.
    /**
     *
     * @param tdata complete RX peap tunneled data
     * @param ver version field from peap packet
     * @param id id for AAA transaction
     * @return EAP code for the outcome
     */
    private int processTLSPacket(byte[] tdata, byte ver, byte id,
                                 EAPState state, RadiusResponse resp,
                                 byte[] primaryinfo) {
        // Variables used for creating TX reply packet.
        boolean bTXPending = false;
        SSLMem ssl = null;
        byte[] txtdata = null;
        int retcode = 0;
        // Datastructures for receiving decrypted tunnel data
        int bytesread = 0;
        byte rxtdata[] = new byte[TLS_BUFFER_SIZE]; // buffer containing decrypted rx data.

        if (0 == tdata.length) {
            if (EAPState.EAP_STATE_PEAP_REQUEST_PHASE1 == state.getState()) { // TLS established
                byte recvKeyBuf[] = new byte[32];
                byte sendKeyBuf[] = new byte[32];
                try {
                    ssl = state.getSslfilter();
                    ssl.getRecvSendKeys(recvKeyBuf, sendKeyBuf);
                    state.setMpperecvkey(recvKeyBuf);
                    state.setMppesendkey(sendKeyBuf);
                }
                catch (Exception sslpx) {
                    state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                    return EAPHandler.EAP_CODE_FAILURE;
                }
                state.setState(EAPState.EAP_STATE_PEAP_REQUEST_PHASE2);
                ssl.write(
                    getTunnelData(
                    new EAPPacket(EAPHandler.EAP_CODE_REQUEST,
                                  EAPHandler.EAP_TYPE_IDENTITY, (byte) (id + 1)), ver));
                txtdata = null;
                retcode = EAPHandler.EAP_CODE_REQUEST;
            }
        }
        else { //More to TX and RX through the tunnel, so start up TLS

            ssl = state.getSslfilter();
            if (null == ssl) {
                ssl = new SSLMem(server.getSSLSessionContext());
                state.setSslfilter(ssl);
            }

            // Got some data.
            bytesread = ssl.read(tdata, rxtdata);
            // Check the results of the ssl translation for reading
            if (bytesread < 0) { // an error occurred with read data.
                try {
                    if (SSL.SSL_ERROR_WANT_READ != ssl.getError(bytesread) ||
                        (EAPState.EAP_STATE_PEAP_REQUEST_PHASE1 != state.getState())) {
                        server.getSSLSessionContext().printErrors();
                        state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                        return EAPHandler.EAP_CODE_FAILURE;
                    }
                }
                catch (SocketException sx) {
                    return EAPHandler.EAP_CODE_FAILURE;
                }
            }
            else if (0 < bytesread) { //Good data read, not end of stream or error
                // Create a new EAP packet from the new RX'd tunneled data.
                EAPPacket reply = processTunneledEAP(rxtdata, bytesread, state, id, ssl, resp, primaryinfo);
                if (null != reply) {
                    reply.embedInRadiusResponse(resp);
                    return reply.getCode();
                }

            }
        }

        // See if the outgoing ssl filter has data we need to TX
        int txsize = (null == ssl) ? 0 : ssl.pending(); // no SSL filter: nothing to send
        if (0 < txsize) {
            bTXPending = true;
            int txlen = 0;
            while (0 < txsize) {
                txlen = ssl.readPeerChannel(rxtdata);
                txsize = ssl.pending();
                if (0 < txsize) {
                    state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                    return EAPHandler.EAP_CODE_FAILURE;
                }
            }
            txtdata = new byte[txlen + 1]; // include byte for peap header too
            txtdata[0] = 0;
            System.arraycopy(rxtdata, 0, txtdata, 1, txlen);
            EAPPacket reply = new EAPPacket(EAPHandler.EAP_CODE_REQUEST, EAPHandler.EAP_TYPE_PEAP, (byte) (id + 1), txtdata);
            reply.embedInRadiusResponse(resp);
            retcode = EAPHandler.EAP_CODE_REQUEST;
        }

        if (!bTXPending) { // Assume there was an error.
            state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
            retcode = EAPHandler.EAP_CODE_FAILURE;
        }
        return retcode;
    }

    /**
     * Returns the data to send through the tunnel: getData() for version 0
     * packets other than type 33, otherwise the raw data field.
     */
    private byte[] getTunnelData(EAPPacket ep,byte ver) {

        if ((0 == ver) && (EAPHandler.EAP_TYPE_EXTENSIONS != ep.getType())) {
            return ep.getData();
        }

        return ep.data;
    }

    /**
     * Process tunneled eap data.
     */
    private EAPPacket processTunneledEAP(byte[] eapdata, int eapdatalen, EAPState state,
                                         byte id, SSLMem ssl, RadiusResponse resp, byte[] primaryinfo) {

        EAPPacket ret = null;
        byte eaptype = eapdata[0];
        MSChapV2VerifyChallengeResponse vresp = null;
        byte[] rxdata = null;
        switch (state.getState()) {
        /* state: identify request was sent; now identity response is recvd (inside tls)
         * respond with auth challenge.
         */
            case EAPState.EAP_STATE_PEAP_REQUEST_PHASE2:
                if (EAPHandler.EAP_TYPE_IDENTITY == eaptype) {
                    ret = (new MSCHAPV2Method(server, user, secret)).doChapChallenge(   (byte) (id + 1), EAPHandler.EAP_TYPE_MS_EAP);
                    state.setState(EAPState.EAP_STATE_PEAP_REQUEST_MSCHAPV2);
                }
                else {
                    ret = null;
                }
                break;
            case EAPState.EAP_STATE_PEAP_REQUEST_MSCHAPV2:

                // Fallback to CHAP or a new MSCHAPv2 challenge.
                if (EAPHandler.EAP_TYPE_NAK == eaptype) {
                    if (eapdata.length >= 2) {
                        if (eapdata[1] == EAPHandler.EAP_TYPE_MD5) {
                            CHAPMethod m = new CHAPMethod(server, user, secret);
                            ret = m.doChapChallenge( id );
                            state.setState(EAPState.EAP_STATE_PEAP_REQUEST_MD5);
                        }
                        else if (eapdata[1] == EAPHandler.EAP_TYPE_MSCHAPV2) {
                            ret = (new MSCHAPV2Method(server, user, secret)).doChapChallenge(    id,    EAPHandler.EAP_TYPE_MSCHAPV2);
                            state.setState(EAPState.EAP_STATE_PEAP_REQUEST_MSCHAPV2);
                        }
                    }
                    break;
                }

                if (EAPHandler.EAP_TYPE_MSCHAPV2 != eaptype && EAPHandler.EAP_TYPE_MS_EAP != eaptype) {// Log error
                    state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                    break;
                }

                // MSCHAPv2 challenge response
                vresp = new MSChapV2VerifyChallengeResponse();
                boolean bVerified = (new MSCHAPV2Method(server,user,secret)).verifyChallenge(eapdata, eapdata[2], 6, vresp);
                try {
                    state.setEventdetail(EAPState.ESED_MSCHAPV2);
                    if (bVerified)
                    {
                        state.setState(EAPState.EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_1);
                    }
                    else state.setState(EAPState.EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_1);
                    CHAPPacket chap= vresp.generateResponsePacket();
                    ret = new EAPPacket(EAPHandler.EAP_CODE_REQUEST, EAPHandler.EAP_TYPE_MS_EAP, (byte) (id + 1), chap.getData());
                }
                catch (Exception e)
                {
                    state.setEventdetail(EAPState.ESED_INTERNAL_ERROR);
                    return new EAPPacket(EAPHandler.EAP_CODE_FAILURE, id);
                }
                break;

            case EAPState.EAP_STATE_PEAP_REQUEST_MD5:
                // CHAP response
                if (EAPHandler.EAP_TYPE_MD5 == eaptype) {
                    if (eapdata.length >= 2 && eapdata[1] == 16) {
                        rxdata = new byte[eapdata.length - 2];
                        System.arraycopy(eapdata, 2, rxdata, 0, eapdata.length - 2);
                        ret = (new CHAPMethod(server, user, secret)).doChapResponse(rxdata, id);
                    }
                    break;
                }
                state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                break;

            case EAPState.EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_1:
            case EAPState.EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_1:
                {
                    boolean bSent = (EAPState.EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_1 == state.getState());
                    AVP avp = AVP.makeResult(bSent);
                    ret = new EAPPacket(EAPHandler.EAP_CODE_REQUEST, EAPHandler.EAP_TYPE_EXTENSIONS,   (byte) (id + 1)   , avp.getData());
                    if (bSent) {
                        state.setState(EAPState.EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_2);
                    }
                    else {
                        state.setState(EAPState.EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_2);
                    }
                break;
                }
            case EAPState.EAP_STATE_PEAP_PASSED_AUTH_MSCHAP_2:
            case EAPState.EAP_STATE_PEAP_FAILED_AUTH_MSCHAP_2:

                // The packet should be a response for result
                if (EAPHandler.EAP_CODE_RESPONSE == eaptype) // should be a result avp
                {
                    AVP avp = new AVP(eapdata, 5, 5);
                    if (avp.isResult()) {
                        if (avp.isSuccess()) {
                        // Configure the SSL filter to give MPPE keys to authenticator
                            resp.addMppeKeys(state, secret, primaryinfo);
                        }
                        return new EAPPacket((avp.isSuccess()) ? EAPHandler.EAP_CODE_SUCCESS : EAPHandler.EAP_CODE_FAILURE, id);
                    }
                }
                // log error
                state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                return new EAPPacket(EAPHandler.EAP_CODE_FAILURE, id);

            default:
                // Shouldn't be here. Log error
                state.setEventdetail(EAPState.ESED_PEAP_PROTOCOL_FAILURE);
                return EAPPacket.failurePacket(id);
            }
        if (null != ret) {
            if (ret.getType() == EAPHandler.EAP_TYPE_EXTENSIONS) {
                ssl.write(ret.data);
            }
            else {
                ssl.write(ret.getData());
            }
        }
        ret = null;
        return ret;
    }

}
