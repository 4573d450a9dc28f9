package com.ibm.webos.daemon;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.Task;

/** Application Programming Interface pluggable context used by the Daemon
  *
  * This class passes the requests on to the Daemon and its PluggableWrap.
  */
public class DaemonPluggableContext implements PluggableContext {
   /** Daemon. */
   protected Daemon daed;

   /** Constructor */
   public DaemonPluggableContext(Daemon daed) {
      this.daed = daed;
   }

    /** Returns the named Pluggable, or null if there isn't one with that name. */
   public Pluggable getPluggable(String name) throws PluggableException {
      // Returns null for an unknown name. Throws PluggableException when that pluggable failed or
      // fails init.
      return daed.getPluggableWrap().getPluggable(name);
   }

   /** Returns the named Pluggable of the requested type, or null
    *if there isn't one with that name or that type.
    * @param plugName The name of the pluggable to be returned
    *@param intf The type that the Pluggable is required to be
    */
   public Pluggable getPluggable(String plugName, Class intf) throws PluggableException {
      Pluggable plug;
      plug = getPluggable(plugName);
      if (plug == null)
         return null;
      // A pluggable of the wrong type also yields null, so callers cannot tell it from a missing
      // name.
      if (intf.isInstance(plug))
         return plug;
      else return null;
   }

    /**
     * enqueue a task to the pluggable.
     */
   public void enqueue(Pluggable plug, Task t) throws DispatchingException {

      // Routing uses the pluggable's own config, not its name.
      daed.getPluggableWrap().enqueue(plug, t);
   }

    /** Change the status of the task handler.
      */
   public boolean changeStatus(Pluggable plug, int newstatus) {

      return daed.getPluggableWrap().changeStatus(plug, newstatus);
   }

   /** Returns information about the server implementation this
     * context is being used with */
   public String getServerInfo() {
      return daed.getServerInfo();
   }

   /** Returns the server home directory. */
   public String getServerHome() {
      // Returns the daemon's home field as it stands.
      return daed.home;
   }

   /** Returns the external ID for the given ID, or null
     * if there isn't any.
     * @param id An ID to look up.
     * @return An external ID or null if there isn't one.
     */
   public String getExternalID(String id) {
      return daed.getExternalID(id);
   }
}
