/*
 * Reads a plugin stanza's broker, userid and password keywords into fields through anonymous token
 * handlers. It then passes them to the shared GryphonConnection instance. setBrokers and setUser
 * throw IllegalStateException once that connection is up, so this init must run before any
 * subscription connects it.
 */
package draravel;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.plugin.GenericPluggable;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;

/**
 This plugin is used to initialize the GryphonConnection singleton,
 and connect to the broker.
 The following is an example initialization stanza
   plugin gcon
      plugin-class=draravel.ConfigureGryphonConnection
      initialize=true
      broker=<broker addresses>
      userid=
      password=

*/
public class ConfigureGryphonConnection extends GenericPluggable 
    implements LogMsgType {

  String[] broker = null;
  String userid = null;
  String password = null;

  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);
   
    HashMap tokens = new HashMap(1);
    
    tokens.put("broker", new StringArrayTokenData() {
      protected boolean setValue(String[] value) {
        broker = value;
        return true;
      }
    });
    
    tokens.put("userid", new StringTokenData() {
      protected boolean setValue(String value) {
        userid = value;
        return true;
      }
    });
 
    tokens.put("password", new StringTokenData() {
      protected boolean setValue(String value) {
        password = value;
        return true;
      }
    });

    boolean rc = verifyCompleteStanza(tokens);
    if (!rc) {
      throw new PluggableException("Error during configuration");
    }
    // Without brokers, connect() would only log a warning and keep retrying, so a missing keyword
    // fails here instead.
    if (broker==null) {
      throw new PluggableException("Missing required keyword broker");
    }

    GryphonConnection c = GryphonConnection.getConnection();
    c.setBrokers(broker);
    // With no userid the broker connection is made without credentials, and a password given alone
    // is ignored.
    if (userid!=null) {
      // The password stays null if the stanza supplies only a userid.
      c.setUser(userid,password);
    }
  }

}
