/*
 * Sink that stores nothing: it parses each written document for links with LinkParser and hands
 * them, with the document key, to an ODGPluggable named by the odg keyword. init resolves that
 * pluggable from the context, and initialization fails if it is missing or of another type. Erase
 * accepts every key and does nothing.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;

public class HrefPluggable extends DaemonPluggable  implements  SinkPluggable, SystemDispatching, StatsProducer

{

  /**
   * Set in init and passed to the parser on every write.
   */
  ODGPluggable odg = null;
  private String odgname = null;


  public void init(PluggableConfig pluggableConfig) throws PluggableException {
    super.init(pluggableConfig);
    HashMap tokens = new HashMap(1);
    super.setConfigTokens(tokens);
    tokens.put("odg", new StringTokenData() {
      protected boolean setValue(String value) {
        odgname = value;
        return true;
      };
    });


    // A false result here does not stop the lookup, so its errors are logged too before the single
    // exception.
    boolean rc = verifyCompleteStanza(tokens);

    PluggableContext ctx = pluggableConfig.getPluggableContext();

    System.out.println("Trying to load " + odgname);
    
    Pluggable odgplug = ctx.getPluggable(odgname);
    if(odgplug == null) {
      logConfigError("Cannot load odg " + odgname);
      rc = false;
    }
    else {
      try {
        // A pluggable of another type causes a ClassCastException, which is caught below.
        odg = (ODGPluggable)odgplug;
      } catch (Exception e){
        logConfigError("Cannot cast odg to DaedalusODG " + odgname);
        rc = false;
      }
      
    }
    
    if (!rc) {
      throw new PluggableException(pluggableConfig, "failed initialization");
    }
    

  }

  public boolean write (String key, DataInterface c, WriteAPIInterface w){
    // Counted before parsing, so documents that fail to parse still add to the stats.
    updateStats(c.size());                        

    // parse the input for links and hand them to the odg
    LinkParser parser = new LinkParser();
    try {
      
      parser.parse(c.getReader(), key, odg, w);
    }
    catch(ParserException e) {
      // Both kinds of failure log under the request id, set the message as the request error and
      // return false.
      log(w.getID(), "Parser exception while link parsing " + key + ": " + e.getMessage());
      w.setError(e.getMessage());
      return false;
    }
    catch(IOException e) {
      log(w.getID(), "IOexception while link parsing "+key + ": " + e.getMessage());
      w.setError(e.getMessage());
      return false;
    }
    
    return true;
    
  }


  /**
   * Nothing is stored, so there is nothing to remove, and success is reported.
   */
  public boolean erase (String key, APIInterface e){
    return true; 
  }

  
}
