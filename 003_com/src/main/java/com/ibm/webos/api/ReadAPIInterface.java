package com.ibm.webos.api;

import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;

/**
 * An APIInterface to provide APIs for SourcePluggable.read().
 */
public interface ReadAPIInterface extends APIInterface {

  /**
   * Sets the content.
   *
   * @param mem byte array to append to the content.
   * @param off int offset into the byte[] to append.
   * @param len int length of the byte[] to append.
   */
  void setContent(byte[] mem, int off, int len);

  /**
   * Sets the content.
   *
   * @param mem byte array to append to the content.
   */
  void setContent(byte[] mem);
  
  /**
   * Sets the content.
   *
   * @param mem ByteArray to append to the content.
   */
  void setContent(ByteArray mem);

  /**
   * Sets the content.
   *
   * @param mbr CharArray to append to the content.
   */
  void setContent(CharArray mbr);

  /**
   * Sets the headers.
   *
   * @param mem CharArray header bytes.
   */
  void setHeaders(CharArray mem);

  /**
   * Sets the name to use to determine type and compression.
   *
   * @param objectname String new name of object.
   */
  void setNewName(String objectname);
  
  /**
   * Retrieves the HttpDaemonRequest object, if it exists
   */
   public HttpDaemonRequest getHttpRequest();
}
