package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.util.CharArray;

/**
 * This class is used to create asynchronous responses to be delivered later.
 * The HTTP response is formed when <code>setResponse</code> is called.
 *
 */
public class DaedalusResponse
{
  /**
   * Stays 200 unless setStatus is called, for example with 400 by setError.
   */
  private int statusCode      = 200;

  public String contentType = null;
  public CharArray content = null;

  /**
   * Set the response status code for the HTTP request
   *
   * @param sc Status code
   */
  public void setStatus(int sc)
  {
    statusCode = sc;
  }

  /** Return status code assigned to response */
  public int getStatus()
  { return statusCode; }

  /**
   * Set the content type asynchronous response.
   *
   * @param contentType The HTTP MIME content type
   */ 
  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  /**
   * Append a message to internal asynchronous response. Appends a CRLF to the message.
   *
   * @param msg Message text
   */
  public void append(String msg)
  {
    if (content == null)
    { content = new CharArray(); }
    // Each message ends with CRLF: appending "A" then "B" gives "A\r\nB\r\n".
    content.append(msg + "\r\n");
  }

  /**
   * Populate a real HTTP response with the response
   *
   * @param res HTTP response
   */
  public void setResponse(HttpDaemonResponse res)
  {
    res.setStatus(statusCode);
    // With nothing appended only the status is set; the content type is applied only when there is
    // a body.
    if (content != null)
    {
      if (contentType != null)
      { res.setContentType(contentType); }

      res.setContent(content.getBytes());
    }
  }
}
