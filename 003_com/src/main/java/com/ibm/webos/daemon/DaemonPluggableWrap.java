package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.Keywords;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Wrapper for a hashmap of Pluggables and associated configs.
 * There is also a list of handlers.
 * Access to a Pluggable goes through its config, which calls init() on the Pluggable first.
 */
public class DaemonPluggableWrap {
   /**
    * Maps the pluggable name to its config. handlers holds the subset whose plug is an
    * HttpHandler.
    */
   private HashMap plugs = new HashMap();
   private HashMap handlers = new HashMap();
   /**
    * Never cleared, so a failure during construction also makes init() return false.
    */
   private boolean isError = false;

   /**
    * Logs a PluggableException that occurred while initializing a pluggable.
    * @param ex The Pluggable Exception that occurred
    */
   public static void handlePluggableException(PluggableException ex) {
      Daemon.log.logConfigError("DWrap01",ex.getMessage(),null);
   }

   public DaemonPluggableWrap(DaemonPluggableContext dpc, Iterator it) {
      while(it.hasNext()) {
         // Each entry must map a String name to its Properties stanza.
         Map.Entry e = (Map.Entry)it.next();
         String name = (String) e.getKey();
         Properties p = (Properties) e.getValue();

         //Create a plugin
         DaemonPluggableCreator creator=null;
         try {
	    creator = dpc.daed.getCreatorFor(p);
         } catch (ClassNotFoundException cnfe) {
           Daemon.log.logConfigError("DWrap02",new Object[]{IniFile.getIniFileInfo(p),name,cnfe.toString()});
	   isError = true;
         }
         // A null creator skips the entry without setting isError.
         if(creator==null) {
            continue;
         }
         // look up the class key to get the name of the class to be used
         // to implement the desired pluggable
         String classKeyValue = p.getProperty(Keywords.classKey);
         Pluggable plug = creator.createPluggable(classKeyValue, IniFile.getIniFileInfo(p));
         if(plug==null) isError=true;
         else {
            DaemonPluggableConfig con = creator.createPluggableConfig(dpc,p,plug);
            // A duplicate name replaces the earlier config.
            plugs.put(name,con);
            if(plug instanceof HttpHandler) {
               handlers.put(name,con);
            }
         }
      }

   }

   public boolean init() {
      // Every config is initialized even after one fails, so all errors get logged.
      Iterator c = values();
      while(c.hasNext()) {
         DaemonPluggableConfig con = (DaemonPluggableConfig) c.next();
         try {
            con.init();
         } catch(PluggableException e) {
            handlePluggableException(e);
	    isError = true;
         }
      }
      return !(isError);
   }

   public void enqueue(Pluggable plug, Task t) throws DispatchingException {

      // Works only when the plug returns the DaemonPluggableConfig that wraps it.
      PluggableConfig pc = plug.getPluggableConfig();
      if (pc instanceof DaemonPluggableConfig)
        ((DaemonPluggableConfig) pc).enqueue(plug, t);
      else
          throw new DispatchingException("Requested Pluggable does not return a valid PluggableConfig object");

   }

    /** Change the status of the task handler.
      */
   public boolean changeStatus(Pluggable plug, int newstatus) {

      PluggableConfig pc = plug.getPluggableConfig();
      if (pc instanceof DaemonPluggableConfig)
         return ((DaemonPluggableConfig) pc).changeStatus(newstatus);
      else {
          // Unchecked, unlike enqueue, which reports the same case as a DispatchingException.
          throw new IllegalStateException("Requested Pluggable does not return a valid PluggableConfig object");
      }
   }

   public HttpHandler getHttpHandler(String name) throws PluggableException {
      DaemonPluggableConfig pc = (DaemonPluggableConfig) handlers.get(name);
      if (pc==null) return null;
      // The first lookup initializes the handler and may throw.
      return (HttpHandler) pc.getPluggable();
   }
   public Pluggable getPluggable(String name) throws PluggableException{
      DaemonPluggableConfig pc = (DaemonPluggableConfig) plugs.get(name);
      if (pc==null) return null;
      return pc.getPluggable();
   }
   public DaemonPluggableConfig getPluggableConfig(String name) throws PluggableException {
      // Returns the config without initializing its plug.
      return (DaemonPluggableConfig) plugs.get(name);
   }

   /**
    * Set the pluggable as a log (so that it is displayed in relation to log printout)
    * @param name The name of the Pluggable
    */
   public void setLog(String name) throws PluggableException {
      DaemonPluggableConfig config = getPluggableConfig(name);
      // The name must already be in plugs, otherwise config is null.
      config.isLog = true;
   }

   public void destroy() {
      Iterator keys = values();
      while (keys.hasNext()) {
         DaemonPluggableConfig config = (DaemonPluggableConfig)keys.next();
         // Configs that were never initialized log an error instead of being destroyed.
         config.destroy();
      }
   }

   public Iterator values() {
      return plugs.values().iterator();
   }

}
