package com.ibm.webos.api;

import java.io.Reader;

/**
 * Specifies a plugin for replace parsing extensions in <i>WebOS</i>.
 * The input is read from the Reader and the result is written
 * through the APIInterface.
 */
public interface PreprocessorPluggable extends Pluggable {

  /**
   * Reads tag elements from the input and inserts the specified content.
   *
   * @param in Reader from which wrapper links are parsed
   * @param api PreprocessorAPIInterface for writing result.
   * @return true if parsing completed.
   * @exception java.io.IOException when IO error occurs
   */
  boolean parse(Reader in, PreprocessorAPIInterface api) throws java.io.IOException;
}
