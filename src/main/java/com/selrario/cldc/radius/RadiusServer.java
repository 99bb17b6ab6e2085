package com.selrario.cldc.radius;

import com.selrario.cldc.deviceconfiguration.ConfigurationModel;
import com.selrario.cldc.deviceconfiguration.WirelessUser;
import com.selrario.cldc.net.Datagram;
import com.selrario.cldc.ssl.SSL;
import com.selrario.cldc.ssl.SSLSessionContext;
import com.selrario.cldc.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 *EAP authentication via Radius. Dispatches and manages the ap requests.
 */

public class RadiusServer {

    private Vector handlers;
    private Proxy proxy;
    private Hashtable wirelessusers;

    // default certificate names
    private String cert = "/etc/cacert.pem";
    private String key = "/etc/key.pem";

    private SSLSessionContext ctx = null;
    /**
    * EAP session state, cached here
    */
    private EAPSessionTable eapsessionstate;

    private String TYPE = "RadiusServer";
    private final ConfigurationModel configModel;

    final int SSL_CONTEXT_MODE_PEER = 3;
    /**
    * shared secret, setting cldc.radius.secret (default "secret")
    */
    private byte[] sharedsecret = System.getProperty("cldc.radius.secret", "secret").getBytes();

    /* Copied / Extracted from various RFCs as needed  */
    public final static int ACCESS_REQUEST = 1;
    public final static int ACCESS_ACCEPT = 2;
    public final static int ACCESS_REJECT = 3;
    public final static int ACCESS_CHALLENGE = 11;

    /**
    * New radius interface with specific ssl stack and credentials
    * call setupInitialUsers() after adding a dispatcher that wants its config events!
    */
    public RadiusServer(Proxy p, ConfigurationModel model) {
        proxy = p;
        configModel = model;
        handlers = new Vector();
        wirelessusers = null;
        eapsessionstate = new EAPSessionTable();
        //sets up eap parsing
        addHandler(new EAPHandler(this));

        ctx = new SSLSessionContext(SSL_CONTEXT_MODE_PEER);

        if (1 != ctx.useCertificateFile(cert, SSL.SSL_FILETYPE_PEM)) {
            warning("Cannot use certificate:" + cert);
            ctx.printErrors();
            ctx.close();
            System.exit(-1);
        }

        if (1 != ctx.useRSAPrivateKey(key, SSL.SSL_FILETYPE_PEM)) {
            warning("Cannot use key:" + key);
            ctx.printErrors();
            ctx.close();
            System.exit(-1);
        }
    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Setup up the user database and enbable the server to receive updates from
     * the config model.
     * 
     * We make this a separate step since the radius server must be registered
     * with the config model (as a listener) before the user list can be brought
     * into the radius server.
     */
    void setupInitialUsers()
    {
        if (null != configModel) {
            configModel.setRadiusServer(this);
            handleConfigChanged(configModel);
        }
    }

    public Hashtable getWirelessUsers() {
        return wirelessusers;
    }

    private void warning(String message) {
        Log.warning(TYPE, message);
    }

    public EAPSessionTable getEAPSessionState() {
        return eapsessionstate;
    }

    public SSLSessionContext getSSLSessionContext() {
        return ctx;
    }

    public void addHandler(RadiusRequestHandler handler) {
        handlers.addElement(handler);
    }

    /**
     *
     * Called by the proxy to hand off a radius request.
     * Note the request may not be for us.
     */

    public void processRequest(RadiusPacket request) {

        int count = handlers.size();
        boolean handled = false;
        try {

            for (int i = 0; i < count; i++) {
                RadiusRequestHandler handler = (RadiusRequestHandler) handlers.elementAt(i);
                if (handler.handled(request, sharedsecret)) {
                    handled = true;
                    break;
                }
            }
        } catch (Exception e) {
            warning(e.toString());
            return;
        }

        if (!handled) {
            warning("Couldn't find handler for packet ");
        }
    }

    /**
     * Respond to a radius request, caller is responsible for the packet code, signature et al.
     */

    public void respond(byte[] response) {
        try {
            Datagram d = new Datagram(response);
            proxy.getForwarder().transactionEnd(new RadiusPacket(d));
        } catch (Exception e) {
            RadiusServer.this.error(new Exception(e.toString()));
        }
    }

    private WirelessUser getUser(byte[] useridentity) {
        WirelessUser u = null;
        // find the user in the hashtable
        synchronized (this) {
            u = (null == wirelessusers) ? null : (WirelessUser)wirelessusers.get(new String(useridentity));
        }
        if (null == u || u.disabled())
            return null;
        else
            return u;
    }

    /*
     * Return the plaintext password of the given user
     */
    public byte[] getPlaintextPassword(byte[] useridentity) {
        WirelessUser u = getUser(useridentity);

        String passwordstr = (null == u) ? null : u.plaintextPassword();
        if (null == passwordstr)
            return null;
        else
            return passwordstr.getBytes();
    }

    /**
    * Decode the stored NT hash: two 'A'-based nibbles per byte, low nibble first
    */
    public byte[] getNTHashedPassword(byte[] useridentity) {
        WirelessUser user = getUser(useridentity);
        byte[] password = new byte[16];

        String hashedPasswordStr = (null == user) ? null : user.hashedPassword();
        if (null == hashedPasswordStr)
            return null;
        else {
            byte[] nt_ascii = hashedPasswordStr.getBytes();
            for (int i = 0; i < 16; ++i) {
                password[i] = (byte)(((byte)(nt_ascii[1 + 2 * i] - 'A') << 4) + (byte)(nt_ascii[2 * i] - 'A'));
            }
            return password;
        }
    }

    public byte[] getSystemName() {
        return "rootin-tootin-ap-radius".getBytes();
    }

    /**
    * Reconfigure the user database
    */
    public synchronized void handleConfigChanged(ConfigurationModel model) {
        if (null != model){
            try {
                wirelessusers = model.getWirelessUsers();
            } catch (Exception e) {
                this.error(e);
                wirelessusers = null;
            }
        }
    }

    private void error(Exception e) {
        Log.error(TYPE, e);
    }
}
