package com.ibm.webos.api;

import com.ibm.webos.util.DataInterface;

import java.io.OutputStream;

/**
 * Generic HTTP response class to be implemented by users.
 */
public interface HttpDaemonResponse {

  /**
   * Standard HTTP status codes to pass to setStatus. 200 is plain success. 202 means the request
   * was accepted for later processing. 204 means the response carries no body.
   */
  public static final int OK = 200;
  public static final int ACCEPTED = 202;
  public static final int NO_CONTENT = 204;
  /**
   * 4xx codes blame the client's request. 401 asks for credentials, while 403 refuses even with
   * credentials. 5xx codes blame the server. 501 means the method is not supported, and 503 means
   * the server is temporarily unable to serve.
   */
  public static final int BAD_REQUEST = 400;
  public static final int UNAUTHORIZED = 401;
  public static final int FORBIDDEN = 403;
  public static final int NOT_FOUND = 404;
  public static final int SERVER_ERROR = 500;
  public static final int NOT_IMPLEMENTED = 501;
  public static final int UNAVAILABLE = 503;
  
  /**
   * Tells whether the response already has the named header.
   *
   * @param name String HTTP name of the header.
   * @return true if the header has been set.
   */
  boolean containsHeader(String name);

  /**
   * Add the HTTP header entry to the response header.
   *
   * @param name String HTTP name for the header entry.
   * @param value String HTTP value for the header entry.
   */
  void setHeader(String name, String value);

  /**
   * Set the HTTP response line status code.
   *
   * @param code int HTTP status code.  See constant definitions.
   */
  void setStatus(int code);

  /**
   * Set the HTTP response line status code.
   *
   * @param code int HTTP status code.  See constant definitions.
   * @param msg String text to add to the response line (must be on a single line).
   */
  void setStatus(int code, String msg);

  /**
   * Get the status code of this response.
   *
   * @return int status code.
   */
  int getStatus();
  
  /**
   * Return the stream for the body content of the message.
   *
   * @return OutputStream for writing user bytes to the response.
   */
  OutputStream getOutputStream();

  /**
   * Return a stream that writes the body content of the message as it is produced.
   *
   * @return OutputStream for writing user bytes to the response.
   */
  OutputStream getDirectOutputStream() throws java.io.IOException;

  /**
   * Set the size of the response body.
   *
   * @param length int size of response body in bytes.
   */
  void setContentLength(int length);

  /**
   * Set the MIME type of the response body.
   *
   * @param ctype String MIME content type of response body.
   */
  void setContentType(String ctype);
  
  /**
   * Set the response body from a data holder.
   *
   * @param data Content for response body.
   */
  void setContent(DataInterface data);

  /**
   * Set the response body from a byte array.
   *
   * @param content Content holder for response body.
   */
  void setContent(byte[] content);

  /**
   * Sets the connection timeout in milliseconds for the next client
   * request.
   *
   * @param timeout int connection timeout in milliseconds
   */
  void setNextTimeout(int timeout);
}
