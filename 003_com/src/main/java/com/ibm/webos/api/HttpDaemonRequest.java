package com.ibm.webos.api;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Generic HTTP request class to be implemented by users.
 */
public interface HttpDaemonRequest {

  /**
   * Get a header value.
   *
   * @param name HTTP name of the header to get.
   *
   * @return String header value or null if no such header exists.
   */
  String getHeader(String name);

  /**
   * Get an iterator of the header names.
   *
   * @return Iterator of header names.
   */
  Iterator getHeaderNames();

  /**
   * Get the HTTP Request Method ("GET", "POST", etc.)
   *
   * @return String HTTP Request type.
   */
  String getMethod();

  /**
   * Get the path info, if available.
   *
   * @return String path info or null if not set.
   */
  String getPathInfo();

  /**
   * Get the query string, the part of the URI after '?'.
   *
   * @return String query string or null if the URI has none.
   */
  String getQueryString();

  /**
   * Get the HTTP Request URI.
   *
   * @return String HTTP request URI.
   */
  String getRequestURI();

  /**
   * Get the servlet path, if available.
   *
   * @return String servlet path or null if not set.
   */
  String getServletPath();

  /**
   * Get the number of bytes in the request body.
   *
   * @return int Number of bytes in request body or -1 if not known.
   */
  int getContentLength();

  /**
   * Get the MIME type of the request body, if available.
   *
   * @return String MIME content type or null if none was set in the HTTP header.
   */
  String getContentType();

  /**
   * Get the input stream for this request.
   *
   * @return InputStream for reading the request body.
   */
  InputStream getInputStream();

  /**
   * Get the HTTP version of the request.
   *
   * @return String protocol in form "HTTP/major.minor".
   */
  String getProtocol();

  /**
   * Get the IP address of the client host.
   *
   * @return String host IP address.
   */
  String getRemoteAddr();

  /**
   * Get the IP name of the client host.
   *
   * @return String host IP name.
   */
  String getRemoteHost();

  /**
   * Get the request content, if any, as a byte array.
   *
   * @return byte array of request content.
   */
  byte[] getContent();
}
