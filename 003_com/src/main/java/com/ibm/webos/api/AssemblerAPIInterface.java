package com.ibm.webos.api;

import java.io.Reader;

/**
 * An APIInterface to provide APIs for ExtensionPluggable.assemble().
 */
public interface AssemblerAPIInterface extends APIInterface {

  /**
   * Appends the content to the existing content.
   *
   * @param cbuf char[] to append.
   * @param off int offset into the char array for the first character to be appended.
   * @param len int number of characters in the char[] to be appended.
   */
  void write(char[] cbuf, int off, int len) throws java.io.IOException;

  /**
   * Writes the current content to local cache.
   *
   * @param objname String name of object to write to cache.
   */
  void writeObject(String objname) throws java.io.FileNotFoundException, 
                                          java.io.IOException;
  
  /**
   * @param objname String local name of object to be opened.
   *
   * @return Reader instance for the object.
   */
  Reader getObject(String objname) throws java.io.FileNotFoundException; 
  
  
  /**
   * Gets the external remote ID assigned to this request. It is typically passed to 
   * provider methods to identify the object on which the operation is being
   * performed.
   *
   * @return the external remote ID.
   */
  String getKey();

  /**
   * Gets the object name.
   *
   * @return String object name.
   */
  String getDefaultObjectName();
}
