package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

/**
 * An APIInterface to provide APIs for CompressorPluggable.compress().
 */
public interface CompressorAPIInterface extends APIInterface {

  /**
   * Sets compressed content. The DataInterface instance holds the
   * compressed content.
   *
   * @param data DataInterface instance holding the compressed bytes.
   */
  void setContent(DataInterface data);

  /**
   * Sets the type of encoding used by setContent().
   *
   * @param encoding String containing name of encoding algorithm.
   */
  void setContentEncoding(String encoding);
}
