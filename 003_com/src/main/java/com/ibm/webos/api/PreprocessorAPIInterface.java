package com.ibm.webos.api;

import com.ibm.webos.util.CharArray;

/**
 * An APIInterface to provide APIs for PreprocessorPluggable.parse().
 */
public interface PreprocessorAPIInterface extends APIInterface {

  /**
   * Sets the value of an object to be inserted at the specified location. 
   *
   * @param objname String name of object to use as replacement in text
   * @param location CharArray instance containing the location.
   */
  void setObject(String objname, CharArray location);
  
  
  /**
   * Gets the external remote ID assigned to this request. It is typically passed to 
   * provider methods to identify the object on which the operation is being
   * performed.
   *
   * @return the external remote ID.
   */
  String getKey();
}
