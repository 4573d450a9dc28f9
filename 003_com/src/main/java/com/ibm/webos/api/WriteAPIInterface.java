package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

/**
 * An APIInterface to provide APIs for SinkPluggable.write().
 */
public interface WriteAPIInterface extends APIInterface {


  /**
   * Gets the header information of the Object.
   *
   * @return The headers DataInterface.
   */
  DataInterface getHeaders();
}
