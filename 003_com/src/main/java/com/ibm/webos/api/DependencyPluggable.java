package com.ibm.webos.api;

import java.io.Reader;

/**
 * Specifies a plugin implementing dependency edge parsing for a particular
 * extension type.
 */
public interface DependencyPluggable extends Pluggable {

  /**
   * Parses edges from the input and uses the APIInterface to set edges.
   *
   * @param in Reader from which dependency edges are parsed.
   * @param api DependencyAPIInterface instance for setting edges.
   * @return true if parsing complete.
   * @exception java.io.IOException when IO error occurs.
   */
  boolean parse(Reader in, DependencyAPIInterface api) throws java.io.IOException;

  /**
   * Returns a String array of the valid edge types.
   *
   * @return array of valid edge type names.
   */
  String[] getEdgeTypes();
}
