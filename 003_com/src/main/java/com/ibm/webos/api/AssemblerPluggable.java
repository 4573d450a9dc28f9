package com.ibm.webos.api;

import java.io.Reader;

/**
 * A plug-in that assembles objects. The assembled characters are written
 * through the AssemblerAPIInterface.
 */
public interface AssemblerPluggable extends Pluggable {

  /**
   * Parses the input and writes the assembled result.
   *
   * @param in Reader from which the object is read
   * @param out AssemblerAPIInterface for writing result.
   * @return true if assemble completed.
   * @exception java.io.IOException when IO error occurs
   */
  boolean parse(Reader in, AssemblerAPIInterface out) throws java.io.IOException;
}
