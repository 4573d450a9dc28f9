package com.ibm.webos.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * keeps track of the response of an http request.  In addition, provides instrumentation hooks
 */
public class HttpClientResponse extends HttpResponse {
   /** message to use for logging */
   public HttpMsg logger=null;

   //--------------------------------------------------------------------------------------
   /**
    * create a default response for use in derived classes
    */
   protected HttpClientResponse() {;}

   //--------------------------------------------------------------------------------------
   /**
    * create an http response
    *@param in input stream to read from
    */
   protected HttpClientResponse(InputStream in) throws IOException {
      receiveResponse(in);
   }

   //--------------------------------------------------------------------------------------
   /**
    * create an http response
    *@param in input stream to read from
    *@param logging class to use for writing information to screen
    */
   protected HttpClientResponse(InputStream in, HttpMsg logging) throws IOException {
      // Set before parsing so messages written while the response is read reach this logger.
      logger=logging;
      receiveResponse(in);
   }


   //--------------------------------------------------------------------------------------
   /**
    * return the input content
    */
   protected byte[] readInputContent(DataInputStream din, int clen) throws IOException {
      // A length of 0 reads no body and returns null. A positive length reads exactly that many
      // bytes, and any negative length is passed on as -1.
      if (clen==0) return null;
      else if (clen>0) return readContent(din,clen);
      else return  readContent(din,-1);
   }

   //--------------------------------------------------------------------------------------
   /**
    * write information to the log and save information in response.
    *@param msg message to write
    */
   public void writeInfo(String msg) {
      // Messages go to the logger when one is set; otherwise the inherited handling applies.
      if (logger==null)
         super.writeInfo(msg);
      else
         logger.writeInfo(msg);
   }
   
}
