package com.ibm.webos.api;

/**
 * Specifies a plugin for providing a user and password for
 * authentication.
 */
public interface AuthorizationPluggable extends Pluggable {

  /**
   * Supplies the user name that pairs with getPassword for authentication.
   */
  String getUser();
  String getPassword();
}
