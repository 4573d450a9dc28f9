/*
 * Checked exception holding only a message, declared by the dependency-edge setter calls.
 */
package com.ibm.webos.api;

public class APIException extends Exception {
  public APIException(String msg) {
    super(msg);
  }
}
