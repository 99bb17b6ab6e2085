/*
 * Runs the server side of MS-CHAPv2. doChapChallenge issues a random 16-byte challenge for a user
 * and records it in a shared table. verifyChallenge later looks that challenge up, rebuilds the
 * expected 24-byte NT response from the peer challenge, the user name and the stored NT password
 * hash, and compares it with what the peer sent. The NT response comes from challengeHash followed
 * by challengeResponse. generateAuthenticatorResponse derives the success string from the same
 * inputs.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.ssl.DES;
import com.selrario.cldc.ssl.OpenSSL;
import com.selrario.cldc.ssl.SHA1;
import com.selrario.cldc.ssl.SSLParameterException;

import java.security.SecureRandom;
import java.util.Hashtable;

public class MSCHAPV2Method {

	private RadiusServer server;	// Pointer to server

    private byte[] user;
    private byte[] secret;
    public static final int CHAP_CHALLENGE = 1;
    public static final int CHAP_RESPONSE = 2;
    /**
     * Shared by all instances and keyed by the user name as a String. A new challenge for the same
     * name replaces the earlier one, so verifyChallenge can only match the most recent challenge
     * issued to that name.
     */
    private static Hashtable userchallenges = new Hashtable();
    private static final SecureRandom challengeRandom = new SecureRandom();

    public MSCHAPV2Method(RadiusServer server, byte[] user, byte[] secret)
    {
        super();
        this.server = server;
        this.user = user;
        this.secret = secret;
    }

    public boolean verifyChallenge(byte[] eapdata, byte id, int offset,
                                   MSChapV2VerifyChallengeResponse resp) {
        // The 16-byte peer challenge sits at offset and the 24-byte NT response at offset+24,
        // ending at offset+48, so at least 49 bytes must follow offset.
        if (eapdata.length - offset < 49) {
            return false;
        }
        // Both lookups run before the null checks. A user with no outstanding challenge or no
        // stored NT hash fails without resp being touched.
        byte[] authenticatorChallenge = (byte[]) userchallenges.get(new String(user));
        byte[] ntHashedPassword = server.getNTHashedPassword(user);

        if (null == authenticatorChallenge) {
            return false;
        }

        if (null == ntHashedPassword) {
            return false;
        }

        byte[] pc = new byte[16];
        System.arraycopy(eapdata, offset, pc, 0, 16);
        try {
            byte[] ntResponse = generateNTResponse(authenticatorChallenge, pc, user,
                                                   ntHashedPassword);
            boolean bRet;
            // Compares the recomputed response with the 24 bytes at offset+24, skipping the 8
            // bytes after the peer challenge. resp is filled on both match and mismatch so it can
            // later build either a success or a failure packet.
            bRet = Utils.compareBytes(ntResponse, 0, eapdata, offset + 24, 24);
            resp.setSuccess(bRet);
            resp.setAuthenticatorChallenge(authenticatorChallenge);
            resp.setNtResponse(ntResponse);
            resp.setHashedPassword(ntHashedPassword);
            resp.setPeerChallenge(pc);
            resp.setUserName(user);
            resp.setChapid(id);
            return bRet;
        } catch (Exception e) {
        }
        // Reached only when generateNTResponse throws: the exception is swallowed and resp is left
        // unset.
        return false;
    }

    private byte[] generateChapChallenge(byte[] username) {
        byte[] chapChallenge = new byte[16];
        challengeRandom.nextBytes(chapChallenge);
        userchallenges.put(new String(username), chapChallenge);
        return chapChallenge;
    }

    public EAPPacket doChapChallenge(byte identifier, int type) {
        String name = "I802AP";
        // Generating the challenge also stores it under this instance's user, so a later instance
        // built with the same user finds it in verifyChallenge.
        CHAPPacket chap = new CHAPPacket(CHAPPacket.CHAP_CHALLENGE,
                                         generateChapChallenge(user),
                                         (byte) 16,
                                         name.getBytes(),
                                         name.length());
        chap.setId(identifier);
        // The EAP type comes from the caller, for example EAP_TYPE_MS_EAP in PEAP phase 2 or
        // EAP_TYPE_MSCHAPV2 after a NAK.
        EAPPacket ret = new EAPPacket(EAPHandler.EAP_CODE_REQUEST, type, identifier, chap.getData());
        return ret;
    }

    private byte[] generateNTResponse(byte[] authenticatorChallenge,
                                      byte[] peerChallenge,
                                      byte[] userName,
                                      byte[] passwordHash) throws
            SSLParameterException {
        byte[] challenge = new byte[8];
        challenge = challengeHash(peerChallenge, authenticatorChallenge,
                                  userName);
        return challengeResponse(challenge, passwordHash);
    }

    private byte[] challengeHash(byte[] peerChallenge,
                                 byte[] authenticatorChallenge,
                                 byte[] userName) throws SSLParameterException {
        byte[] challenge = new byte[8];

        byte[] digest = new byte[20];
        SHA1 sha1 = new SHA1(); //Initialise

        // Both challenges must hold at least 16 bytes, and only their first 16 bytes are hashed.
        sha1.update(peerChallenge, 16); //Update
        sha1.update(authenticatorChallenge, 16);

        // strip any domain prefix from the user name
        String str=new String(userName);
        // indexOf returns -1 when there is no backslash, so substring(0) keeps the whole name. For
        // DOMAIN\bob only bob is hashed.
        int slash=str.indexOf('\\');
        byte[] realuser = str.substring(slash+1).getBytes();
        sha1.update(realuser, realuser.length);

        sha1.finale(digest); //Finish
        // Only the first 8 of the 20 digest bytes form the challenge.
        System.arraycopy(digest, 0, challenge, 0, 8);
        return challenge;
    }

    /**
     *  Returns the MD4 hash of the given password hash.
     */
    private byte[] hashNtPasswordHash(byte[] password) {
        byte[] pwh = new byte[16];
        OpenSSL ssl = new OpenSSL();
        ssl.md4(password, password.length, pwh);
        return pwh;
    }

    private byte[] challengeResponse(byte[] challenge, byte[] passwordHash) {
        byte[] response = new byte[24];

        byte[] zphash = new byte[21];
        // Padding the 16-byte hash with five zero bytes gives 21 bytes, exactly three 7-byte DES
        // keys.
        System.arraycopy(passwordHash, 0, zphash, 0, 16);
        for (int i = 16; i < 21; i++) {
            zphash[i] = 0;
        }

        byte res[];

        for (int i = 0; i < 3; i++) {
            // Key i comes from bytes i*7 to i*7+6. For example, i=2 uses bytes 14 to 20 (the last
            // two hash bytes plus the zero padding) and fills response bytes 16 to 23.
            res = desEncrypt(challenge, zphash, i * 7);
            System.arraycopy(res, 0, response, i * 8, 8);
        }

        return response;
    }

    private byte[] desEncrypt(byte[] clear, byte[] key, int offset) {
        byte[] result = new byte[8];
        // Each 8-byte DES key is rebuilt from 7 bytes of the padded hash by spreading them over 8
        // bytes with parity.
        byte[] des_key = addParity(key, offset);
        DES des = new DES(des_key);
        des.encrypt(clear, result);
        return result;
    }

    public byte[] generateAuthenticatorResponse(byte[] passwordHash,
                                                byte[] ntChallengeResponse,
                                                byte[] peerChallenge,
                                                byte[] authenticatorChallenge, byte[] userName) throws
            SSLParameterException {
        byte[] challenge = new byte[8];
        byte[] passwordHashHash = new byte[16];
        byte[] digest = new byte[20];
        SHA1 sha1 = new SHA1(); //Initialise

        byte[] b1={77,97,103,105,99,32,115,101,114,118,101,114,32,116,111,32,99,108,105,101,110,116,32,115,105,103,110,105,110,103,32,99,111,110,115,116,97,110,116};
        byte[] b2={80,97,100,32,116,111,32,109,97,107,101,32,105,116,32,100,111,32,109,111,114,101,32,116,104,97,110,32,111,110,101,32,105,116,101,114,97,116,105,111,110};

        // The MD4 of the NT hash, not the hash itself, starts the first SHA-1.
        passwordHashHash = hashNtPasswordHash(passwordHash);

        /* hash of the hash of the password */
        sha1.update(passwordHashHash, 16);

        /* NT response */
        sha1.update(ntChallengeResponse, 24);

        // b1 and b2 are fixed constants of 39 and 41 bytes, hashed after the NT response and after
        // the 8-byte challenge respectively, with their lengths passed explicitly.
        sha1.update(b1,39);

        sha1.finale(digest);
        // Recomputed from the same three inputs that generateNTResponse uses.
        challenge = challengeHash(peerChallenge, authenticatorChallenge,
                                  userName);
        sha1 = new SHA1();
        sha1.update(digest, 20);
        sha1.update(challenge, 8);
        sha1.update(b2, 41);
        // The second SHA-1 covers the first digest, the challenge and b2, and overwrites digest
        // with the final 20 bytes.
        sha1.finale(digest);

        // The result is the bytes of S= followed by Utils.hexstr of that final digest.
        StringBuffer buf = new StringBuffer("S=");
        buf.append(Utils.hexstr(digest, 20));
        byte[] ret_string = buf.toString().getBytes();
        return ret_string;

    }

    /*
          Expands the 7 bytes of stream starting at offset into an
          8 byte DES key with odd parity bits.
      */
    public static byte[] addParity(byte[] stream, int offset) {
        byte[] key = new byte[8];
        int dkb = 0; /* destination key bit */
        int pb = 0; /* parity bit count */
        int b;

        // Source bit b is bit b%8 of stream[offset+6-b/8], so b=0 is the lowest bit of the seventh
        // byte. It lands one bit higher in the destination, at bit (dkb%8)+1 of key[7-dkb/8],
        // which leaves bit 0 of every key byte free for parity.
        for (b = 0; b < 56; b++) {
            if ((stream[offset + (6 - (b / 8))] & (1 << (b % 8))) > 0) {
                key[7 - (dkb / 8)] |= ((1 << ((dkb % 8) + 1)) & 0xff);
                pb++;
            }

            // After every 7 source bits one key byte is full. If it holds an even number of set
            // bits (for example 0 or 2), bit 0 is set to make the count odd, then dkb steps past
            // that parity slot and pb restarts for the next byte.
            if (((b + 1) % 7) == 0) {
                if ((pb % 2) == 0) {
                    key[7 - (dkb / 8)] |= (1);
                }
                dkb++;
                pb = 0;
            }
            dkb++;
        }
        return key;

    }
}
