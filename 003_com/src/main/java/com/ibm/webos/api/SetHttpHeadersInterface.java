package com.ibm.webos.api;

import com.ibm.webos.net.HttpClientRequest;

/**
 * An interface to be implemented by classes that add special headers
 * to an HttpClientRequest.
 */
public interface SetHttpHeadersInterface
{
  /**
   * Called with the outgoing request so implementors can add their own headers to it.
   */
  public void setHttpHeaders(HttpClientRequest hcr);

}
