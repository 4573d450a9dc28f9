package com.ibm.webos.api;

/**
 * Gives access to the connection status of a distribution thread.
 */
public interface DistributionThreadInterface {

  /**
   * @return boolean true if the external server is connected.
   */
  boolean getConnectStatus();
}
