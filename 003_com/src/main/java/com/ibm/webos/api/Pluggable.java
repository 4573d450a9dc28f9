package com.ibm.webos.api;

/**
 * To create a <b>WebOS</b> plug-in, extend any of the interfaces
 * in the com.ibm.webos.api subsystem. For example, to write a new object source,
 * implement com.ibm.webos.api.SourcePluggable.
 *
 * Note that all Pluggable instances must be public and that
 * the constructor of the class must be a public null constructor
 * to enable instantiation of the instance.
 *
 */
public interface Pluggable {

  /**
   * Initializes the plug-in with its configuration.
   *
   * @param init PluggableConfig instance for this plug-in.
   * @exception com.ibm.webos.api.PluggableException on error.
   *
   */
  void init(PluggableConfig init) throws PluggableException;

  /**
   * Returns information about the plug-in implementation such as
   * a name and a version.
   *
   * @return name and attributes for this plug-in.
   */
  String getPluggableInfo();

  /**
   * Returns the PluggableConfig instance.
   *
   * @return the instance of PluggableConfig instance for this plug-in.
   */
  PluggableConfig getPluggableConfig();

  /**
   * Performs any actions necessary to destroy the plug-in.
   */
  void destroy();
}
