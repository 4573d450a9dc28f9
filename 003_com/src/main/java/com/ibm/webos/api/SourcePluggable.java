package com.ibm.webos.api;

/**
 * Specifies a plugin for moving authoring objects from a source to local cache. 
 */
public interface SourcePluggable extends Pluggable 
{

  /**
   * Tries to get the object.
   *
   * @param objectname String name of object to be sourced.
   * @param api ReadAPIInterface to use for internal WebOS calls.
   * @return true if read is successful.
   */
  boolean read(String objectname, ReadAPIInterface api);

}
