package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.FieldChanges2;
import com.selrario.cldc.deviceconfiguration.MutableConfiguration;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.net.HTTPClient;
import com.selrario.cldc.net.HTTPRequest;
import com.selrario.cldc.net.HTTPResponse;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.util.Log;

import java.io.IOException;

public class LSQLClient implements MutableConfiguration {

    public static final String ORIGIN = "orchestrator";
    /**
     * Characters that urlEscape escapes, on top of every char below space and above tilde.
     */
    private static final String UNSAFE = "$&+,/:;=?@ '\"<>#%{}|\\~^[]`";
    /**
     * Attempt limit shared by configAsDocument and the retrying update.
     */
    private static final int RETRIES = 5;
    
    private final Schema schema;
    
    private static final String TYPE = "LSQLClient";
    
    public LSQLClient( Schema schema ) {
        this.schema = schema;
    }
    
    /**
     * Fetches the whole configuration with a get_conf request. A status other than 200, an
     * IOException or a malformed response on attempts 1 to 4 is logged and retried at once with no
     * delay. On the fifth attempt the failure is thrown.
     */
    public byte[] configAsDocument() throws IOException, MalformedHTTPMessageException, SocketException {
        int attempts = 0;
        while ( attempts < RETRIES ) {
            attempts++;
            try {
                // This query goes to doQuery as is, not through urlEscape, so its space is already
                // written as %20.
                HTTPResponse response = doQuery("<?xml%20version=\"1.0\"?><get_conf/>");
                if ( response.getStatusCode() != 200 ) {
                    if ( attempts >= RETRIES )
                        throw new IOException(
                                "Failed to get configuration "
                                + "document - http status " + "was: " + response.getStatusLine());
                    else
                        warning("got http status " + response.getStatusLine()
                                + " when trying to get config");
                    continue;
                }
                return response.getBody();
            } catch (IOException e) {
                if ( attempts >= RETRIES )
                    throw e;
                else
                    warning(e);             
            } catch ( MalformedHTTPMessageException e) {
                if ( attempts >= RETRIES )
                    throw e;
                else
                    warning(e);
            }
        }
        throw new IOException("failed to read " + "configuration after " + attempts
                + " retries.");
    }
    private void warning(Exception e) {
        Log.warning(TYPE,e);
        
    }
    private void warning(String message) {
        Log.warning(TYPE,message);
        
    }
    /**
     * Wraps the caller's fragment in an lsql element and sends it once with no retry; a status
     * other than 200 surfaces as IOException from getResponse.
     */
    public LSQLResultSet query(String query) throws LSQLException, XMLRepresentationException, IOException, MalformedHTTPMessageException, SocketException {
        HTTPResponse response = getResponse("<lsql>"+query+"</lsql>");
        return new LSQLResultSet(schema, response);
    }

    /**
     * Sends an already complete XML query and parses the reply. IOException and malformed
     * responses are logged and the call is tried again, up to RETRIES times; after that it falls
     * through to an IOException that names the query.
     */
    private LSQLResultSet update(String query) throws XMLRepresentationException, IOException, MalformedHTTPMessageException, SocketException {
        int attempts = 0;
        while ( attempts < RETRIES ) {
            attempts++;
            try {
                HTTPResponse response = getResponse(query);
                return new LSQLResultSet(schema, response);
            } catch (IOException e) {
                if ( attempts > RETRIES )
                    throw e;
                else
                    warning(e);             
            } catch ( MalformedHTTPMessageException e) {
                if ( attempts > RETRIES )
                    throw e;
                else
                    warning(e);
            }
        }
        throw new IOException("failed to perform update " + query + " after " + attempts
                + " retries.");
    }
    private void debug(String string) {
        Log.debug(TYPE, string);
        
    }
    /**
     * Percent-escapes the whole query before sending it, so the XML markup travels as URL-safe
     * text.
     */
    private HTTPResponse getResponse(String query) throws IOException, MalformedHTTPMessageException, SocketException {
        HTTPResponse response = doQuery(urlEscape(query).toString());
        if (response.getStatusCode() != 200)
            throw new IOException(
                    "unexpected result from webserver: " + response.getStatusLine());
        return response;
    }
    /**
     * Static and synchronized, so all instances share one lock and only one request to the local
     * server runs at a time. A new HTTPClient is created for each call.
     */
    private static synchronized  HTTPResponse doQuery(String query) throws IOException,
            MalformedHTTPMessageException, SocketException {
        HTTPClient client = new HTTPClient();
        HTTPRequest request = new HTTPRequest("/cgi-bin/notify.cgi?object=lsql&lsql=" + query);
        request.setHost("127.0.0.1");
        HTTPResponse response = client.doRequest(request);
        return response;
    }

    /**
     * Copies the query char by char and replaces each char that isUnsafe flags with its percent
     * escape; for example <a b> becomes %3ca%20b%3e.
     */
    private StringBuffer urlEscape(String query) {
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (!isUnsafe(c))
                result.append(c);
            else
                result.append(escapeChar(c));
            i++;
        }
        return result;
    }

    private String escapeChar(char c) {
        // Radix-16 text of the char code in lowercase: '&' (38) gives 26, and newline (10) gives
        // a, which is then padded to 0a.
        String hex = Integer.toString(c, 16);
        // percent escapes need two hex digits
        if (hex.length() < 2)
            hex = "0" + hex;
        return "%" + hex;
    }

    /**
     * Control chars below space, anything above tilde and members of UNSAFE are escaped; letters,
     * digits and the remaining printable punctuation pass through unchanged.
     */
    private boolean isUnsafe(char c) {
        if (c < ' ')
            return true;
        else if (c > '~')
            return true;
        else if (UNSAFE.indexOf(c) > -1)
            return true;
        else
            return false;
    }

    /**
     * Sends the field changes as an LSQLUpdate through the shared update path.
     */
    public void updateObject(FieldChanges2 changes)
            throws LSQLException, APConfException {
        update(new LSQLUpdate(changes));
        
    }

    public void addObject(ConfigObject object) throws LSQLException, APConfException {
        update(new LSQLInsert(object));
    }
    

    /**
     * Shared path for all object changes and flag updates: it renders the query to XML, sends it
     * with retries and requires result code 0. For example, rc 3 raises LSQLException with the
     * server's error text. Every transport or parse failure is rethrown as APConfException
     * carrying only the message.
     */
    void update(LSQLQuery query) throws LSQLException, APConfException {
        try {
            LSQLResultSet result;
            result = update(query.asXMLDocument().toString());
            if ( result.resultCode() != 0 )
                throw new LSQLException(
                        "update failed with result code " + result.resultCode() + " message: "
                                                + result.error());
        } catch (XMLRepresentationException e) {
            throw new APConfException(e);
        } catch (IOException e) {
            throw new APConfException(e);
        } catch (SocketException e) {
            throw new APConfException(e);
        } catch (MalformedHTTPMessageException e) {
            throw new APConfException(e);
        }
        
    }

    public void deleteObject(ConfigObject object) throws LSQLException, APConfException {
        update(new LSQLDelete(object));
        
    }

    /**
     * Marks startup as running with an update tagged with the orchestrator origin.
     */
    public void setLocalRunningConfig() throws LSQLException, APConfException {
        update( new LSQLSetLocalRunningConfig() );
    }

    /**
     * Same startup change as above, but the update carries no origin attribute.
     */
    public void setRunningConfig() throws LSQLException, APConfException {
        update( new LSQLSetRunningConfig() );
    }

}
