package com.ibm.webos.api;

import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.Task;

/**
 * Services exported to all plug-ins: plug-in access methods, task
 * enqueueing, and some server info methods.
 */
public interface PluggableContext {

  /**
   * Obtains a plug-in of unknown concrete type to perform actions on behalf of the current 
   * plug-in.
   *
   * @param pluggableId String identifies the plug-in to obtain. 
   * @return Pluggable for the designated Id name.
   * @exception com.ibm.webos.api.PluggableException on error.
   */
   public Pluggable getPluggable(String pluggableId) throws PluggableException;
   

  /**
   * Obtain a plug-in implementing the given interface to perform actions on
   * behalf of the current plug-in.
   *
   * @param pluggableId String identifies the plug-in to obtain. 
   * @param itf Interface that returned Pluggable has.
   * @return Pluggable for the designated Id name.
   * @exception com.ibm.webos.api.PluggableException on error.
   */
   public Pluggable getPluggable(String pluggableId, Class itf) throws PluggableException;
   
   /**
    * Enqueue a task to the pool for which this PluggableContext was created. 
    *
    * @param requester the Pluggable enqueueing the task
    * @param ti the task to enqueue
    * @exception com.ibm.webos.api.dispatcher.DispatchingException on error.
    */
   public void enqueue(Pluggable requester, Task ti) throws DispatchingException;

   /**
    * Changes plug-in's administrative status.
    *
    * @param plugger Pluggable whose status is to be changed
    * @param status int representing new status.
    * @return true if the plug-in implements the expected behavior for the status.
    */
   public boolean changeStatus(Pluggable plugger, int status);
   
   /**
    * Returns information about the server version.
    *
    * @return string identifying the version.
    */
   public String getServerInfo();

   /**
    * Returns the "home" directory of the server install.
    *
    * @return full path of install directory.
    */
   public String getServerHome();
   
   
   /**
    * Returns the external name for a given internal name.
    *
    * @param name String internal name for the object.
    * @return String external name of the object.
    */
   
   public String getExternalID(String name);
}
