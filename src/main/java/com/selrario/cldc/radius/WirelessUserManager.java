/*
 * Serves two invocation methods over the wireless user list and returns false for any other name
 * so the Service superclass can handle it. "get_current_records" reads the radius server's user
 * table, copies each user's config object into a WirelessUserDatabase and returns it as one XML
 * field. "set_current_records" parses that same field back into records and rewrites the
 * configuration through LSQL queries. The nested InstanceManager creates instances and registers
 * each one with the activator under its instance name.
 */
package com.selrario.cldc.radius;

import com.selrario.cldc.Activation.Activator;
import com.selrario.cldc.Activation.InvocationMessage;
import com.selrario.cldc.Activation.InvocationResult;
import com.selrario.cldc.Activation.Service;
import com.selrario.cldc.Activation.ServiceInstanceManager;
import com.selrario.cldc.DataPath.XMLRecord;
import com.selrario.cldc.LSQL.LSQLClient;
import com.selrario.cldc.deviceconfiguration.WirelessUser;
import com.selrario.cldc.orchestrator.OrchestratorNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WirelessUserManager extends Service
{
  /**
   * Source of the radius server whose users are read; set once in the constructor.
   */
  private final OrchestratorNode node;
  
  private static final String TYPE = "WirelessUserManager";
  private static final String usersrecord = "usersrecord";
  
  public WirelessUserManager(OrchestratorNode node)
  {
    this.node = node;
  }

  protected boolean doMethod(String method,
                                         InvocationMessage imsg,
                                         InvocationResult response) throws Exception
  {
    /*
     * GET USER RECORDS
     */
    if(method.equals("get_current_records"))
    {
      Hashtable ht = node.getRadiusServer().getWirelessUsers();
      Enumeration e = ht.keys();
      WirelessUserDatabase wud = new WirelessUserDatabase();
      
      // Only the values are used; Hashtable enumeration order is unspecified, so user order in the
      // XML is not fixed.
      while( e.hasMoreElements() )
        wud.add( ((WirelessUser)ht.get((String)e.nextElement())).getConfigObject() );
      
      /** Returns the user-info(readonly) DB shadow **/
      EmbeddedUserRecord user_record = new EmbeddedUserRecord();
      
      // The whole database travels as one XML document under the usersrecord name, the same field
      // name set_current_records reads.
      user_record.field(usersrecord, wud.asXMLDocument());
      response.add( user_record );
      
      return true;
    }
    
    /*
     * SET USER LIST
     */
    else if(method.equals("set_current_records"))
    {
      // The usersrecord field must be present; a null value would throw NullPointerException at
      // getBytes.
      String dat = imsg.stringField(usersrecord);
      WirelessUserDatabase user_lookup = new WirelessUserDatabase(dat.getBytes());
      setUsers(user_lookup.records());
      return true;
    }
    
    /*
     * Return false to the superclass if it's not a method we handle.. 
     */
    else
    {
      return false;
    }
  }

  /**
   * Replaces every radius-user entry: one delete query clears them all, then each record becomes
   * one insert query. setRunningConfig is reached only if no record throws, because an exception
   * leaves the loop first.
   */
  private void setUsers(Vector userlist) throws Exception
  {
    LSQLClient offline = new LSQLClient(null);
    offline.query("<delete><radius-user/></delete>");
    String query_string;
    String name;
    for (int i = 0 ; i < userlist.size(); i++)
    {
      XMLRecord user_record = (XMLRecord)userlist.elementAt(i);
      name = user_record.stringField("username");
      // The name sits inside a double-quoted attribute, so it must be escaped; a quote becomes
      // &quot;.
      query_string = "<insert><radius-user name = \"" + escapeXml(name) + "\">";
      // username and realname are written only when present, while disabled falls back to "0", so
      // every insert carries a disabled element.
      query_string += setUserField(user_record, "username", null);
      query_string += setUserField(user_record, "realname", null);
      query_string += setUserField(user_record, "disabled", "0");
      
      /**
       * Get the password and type...
       */
      String nt_password_hash = setUserField(user_record, "nt_password_hash", null);
      query_string += nt_password_hash;
      String password = setUserField(user_record, "password", null);
      query_string += password;

      /**
       * Check to be sure that one non zero password is configured.
       */
      if (( 0 == nt_password_hash.length() )
          &&( 0 == password.length()))
      {
        // Both strings are rendered elements, so this throws only when neither field exists in the
        // record; a present but empty value still yields tags and passes.
        throw new Exception("Bad password");
      }
      query_string += "</radius-user></insert>";
      offline.query(query_string);
    }    
    offline.setRunningConfig();
  }
  
  /**
   * Convenience method to render text for user record files..
   */
  private String setUserField(XMLRecord user_record, String field_name, String default_val)
  {
    StringBuffer sb = new StringBuffer();
    // The stored value wins, then default_val, and "" when both are null; e.g. realname "A&B"
    // renders as <realname>A&amp;B</realname>.
    String val = user_record.stringField(field_name);
    if (null == val)
      val = default_val;
    if (null == val)
      return "";

    return sb.append("<").append(field_name).append(">")
      .append(escapeXml(val)).append("</").append(field_name).append(">").toString();
  }

  /**
   * Renders text as XML character data / attribute content.
   */
  private static String escapeXml(String text)
  {
    // Null passes through as null rather than throwing.
    if (null == text)
      return null;
    StringBuffer sb = new StringBuffer(text.length());
    // Each of the five XML-special characters becomes its entity and all others are copied; e.g.
    // a<"b becomes a&lt;&quot;b.
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static class InstanceManager extends ServiceInstanceManager
  {
    protected String typeName()
    {
      return TYPE;
    }

    /**
     * Builds a new service for the node and registers it with host under iname before returning
     * it; host itself is not kept.
     */
    public Service getInstance(String iname, OrchestratorNode node, Activator host) throws Exception
    {
      Service sb = new WirelessUserManager( node);
      
      host.addService(iname, sb);
      
      return sb;
    }
  }
  
}
