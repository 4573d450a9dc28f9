package com.ibm.webos.api;

/**
 * Generic HTTP handler class to be implemented by users.
 */
public interface HttpHandler {

  /**
   * Process an incoming HTTP request, generating the response.
   *
   * @param req HttpDaemonRequest instance for the current HTTP request.
   * @param res HttpDaemonResponse instance for the current HTTP response.
   */
  void service(HttpDaemonRequest req, HttpDaemonResponse res);
}
