/*
 * Common base of the plug-in callback interfaces: reports an error and gives an ID.
 */
package com.ibm.webos.api;

public interface APIInterface {
  void setError(String msg);
  String getID();
}
