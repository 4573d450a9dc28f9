package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

/**
 * Specifies a plug-in for modifying an object just before writing it
 * to a sink.
 */
public interface PreSinkPluggable extends Pluggable {

  /**
   * Preprocesses an object before it is written to the sink.
   *
   * @param name String name of object about to be written.
   * @param data DataInterface object with contents to be handled.
   * @param api APIInterface instance concrete type may be obtained by
   *                            calling APIInterface.getID
   * @return the resulting DataInterface content.
   */
  DataInterface preprocess(String name, DataInterface data, APIInterface api);

}
