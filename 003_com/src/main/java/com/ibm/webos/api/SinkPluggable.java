package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

/**
 * Specifies a plugin for moving objects from local cache to downstream
 * consumers or for erasing objects in cache.
 */
public interface SinkPluggable extends Pluggable 
{

  /**
   * Writes an object to the sink.
   *
   * @param objectname String name of object to get content from.
   * @param in DataInterface holding the contents to be written to sink.
   * @param api WriteAPI for grabbing headers.
   * @return true if erase to take place, false to suppress erase.
   */
  boolean write(String objectname, DataInterface in, WriteAPIInterface api);

  /**
   * Erases the object from local cache.
   *
   * @param objectname String name of object to erase.
   * @param api APIInterface for setting errors.
   * @return true if successful.
   */
  boolean erase(String objectname, APIInterface api);

}
