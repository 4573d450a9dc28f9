package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

/**
 * Specifies a plugin for compressing objects.
 */
public interface CompressorPluggable extends Pluggable {

  /**
   * Compresses content. Uses the CompressorAPIInterface
   * methods to set the compressed content and its encoding.
   *
   * @param objectname String name of object to compress.
   * @param encodedData DataInterface instance to use for content and headers.
   * @param api CompressorAPIInterface to use for setting the result.
   * @return true if successful.
   */
  boolean compress(String objectname, DataInterface encodedData, CompressorAPIInterface api);

}
