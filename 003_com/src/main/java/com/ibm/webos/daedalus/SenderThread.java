/*
 * Pulls lines from the shared DaedalusCtl one at a time, POSTs each as a trigger request to its
 * host, port and handler URI, and prints each reply.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.net.HttpClientResponse;

class SenderThread extends Thread
{
  private final DaedalusCtl outer;

  SenderThread(DaedalusCtl outer)
  {
    this.outer = outer;
  }

  public void run()
  {
    HttpClientRequest  req_ptr = null;
    HttpClientResponse resp_ptr = null;
    String to_be_sent;

    while (true)
    {
      to_be_sent = outer.getLine();
      // A null line is the only way this loop ends, which also ends the thread.
      if ( to_be_sent == null )
        break;

      req_ptr = new HttpClientRequest(outer.host,outer.port);
      req_ptr.setHeader( "Content-type", "application/x-trigger-request" );
      req_ptr.setMethod( "POST" );
      req_ptr.setURI( outer.handler );
      req_ptr.setContent( to_be_sent );

      resp_ptr = outer.sendCommand( req_ptr );
      outer.printResponse( resp_ptr );
      // Dropping both references lets the finished request and response be collected while the
      // next getLine call runs.
      resp_ptr = null;
      req_ptr = null;
    }
  }
}
