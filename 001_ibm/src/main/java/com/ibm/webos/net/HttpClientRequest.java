package com.ibm.webos.net;

import com.ibm.webos.util.DataInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * class to create an http request.  Not thread safe
 */
public class HttpClientRequest extends HttpRequest {

   protected String host=null;

   protected InetAddress ihost=null;

   /**
    * A URL without an explicit port sets this to the protocol's default port.
    */
   protected int port=80;

   public boolean addAdditionalHeaders = true;
   /**
    * Millisecond timestamps of the last send. startTime is taken before connect when sendRequest()
    * is used, startSendingTime before the request line, sentTime after the flush, and completeTime
    * after the response is built. For example, sentTime - startSendingTime is the time spent
    * writing.
    */
   public long startTime, startSendingTime, sentTime,completeTime;
   /**
    * sendRequest() stamps startTime before connecting and clears this flag, so the stream-level
    * sendRequest keeps that earlier stamp and connect time is counted. The flag is reset to true
    * afterwards, so a direct call with caller-supplied streams stamps its own start.
    */
   private boolean setStart = true;
   private String urlProtocol;

   //------------------------------------------------------------------------------
   public HttpClientRequest() {
      setHeader("accept", "*");
      method="GET";
      setURLProtocol("http");
   }

   //------------------------------------------------------------------------------
   /**
    * create with the host to connect to
    *@param host host to connect to
    */
   public HttpClientRequest(String host) { this(); setHost(host); }

   //------------------------------------------------------------------------------
   /**
    *@param protocol
    *@param host
    *@param port
    */
   public HttpClientRequest(String protocol, String host, int port) {
      this();
      this.setURLProtocol(protocol);
      setHost(host);
      setPort(port);
   }
   
   private void setURLProtocol(String protocol) {
       this.urlProtocol = protocol;
   }

   //------------------------------------------------------------------------------
   /**
    *@param host
    *@param port
    */
   public HttpClientRequest(String host, int port) { this(); setHost(host); setPort(port); }


   //------------------------------------------------------------------------------
   /**
    *@param host
    *@param port
    */
   public HttpClientRequest(InetAddress host, int port) { this(); setHost(host); setPort(port); }


   //------------------------------------------------------------------------------
   /**
    *@param url the url to create from
    */
   public HttpClientRequest(URL url) throws MalformedURLException {
      this();
      
      String protocol = url.getProtocol();
      // Protocol names are compared without regard to case.
      if(!(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")))
         throw new MalformedURLException("protocol other than http/https not supported");
      setURLProtocol(protocol);
      
      int port = url.getPort();
      if (port == -1) port = url.getDefaultPort();
      if (port != -1) setPort(port);

      setHost(url.getHost());
      // getFile keeps the query string, for example "/a/b?x=1".
      setURI(url.getFile());
   }

   //------------------------------------------------------------------------------
   /**
    * set the host name of the server to connect to
    *@param host host name of server to connect to
    */
   public void setHost(String host) {
      this.host = host;
   }

   //------------------------------------------------------------------------------
   /**
    * return the host to connect to
    */
   public String getHost() {
      if (ihost==null)  {
         return host;
      }
      else {
         // This may need a reverse lookup of the address.
         return ihost.getHostName();
      }
   }

   
   //------------------------------------------------------------------------------
   /**
    * set the host address of the server to connect to
    *@param host host address
    */
   public void setHost(InetAddress host) {
      // The name set by setHost(String) is not cleared. Whenever ihost is set it takes precedence,
      // both in getHost and when connecting.
      this.ihost=host;
   }

   //------------------------------------------------------------------------------
   /**
    * set the http port to connect to
    *@param port port to connect to
    */
   public void setPort(int port) {
      this.port=port;
   }

   //------------------------------------------------------------------------------
   /**
    * get the http port to connect to
    *@return the port to connect to
    */
   public int getPort() {
      return port;
   }

   //------------------------------------------------------------------------------
   /**
    * return the url for this request
    */
   public URL getURL() throws MalformedURLException {
      String host=getHost();
      // Returns null when neither a name nor an address has been set.
      if (host==null)
         return null;
      return new URL(urlProtocol,host,port,uri);
   }

   //------------------------------------------------------------------------------
   /**
    * set the data content of the request
    *@param data content of the request
    */
   public void setContent(byte[] data) {
      content.setByteContent(data,0,data.length);
   }

   //------------------------------------------------------------------------------
   /**
    * set the data content of the request
    *@param data content of the request
    */
   public void setContent(String data) { setContent(data.getBytes()); }

   //------------------------------------------------------------------------------
   /**
    * add to the content of the request
    *@param data content following current
    */
   public void appendContent(String data) {
      byte[] bytes = data.getBytes();
      appendContent(bytes,0,bytes.length);
   }

   //------------------------------------------------------------------------------
   /**
    * set the data content of the request
    *@param data content of the request
    *@param start the starting offset
    *@param len the length
    */
   public void setContent(byte[] data, int start, int len) {
      content.setByteContent(data,start,len);
   }


   //------------------------------------------------------------------------------
   /**
    * add to the content of the request
    *@param data content following current
    *@param start the starting offset
    *@param len the length
    */
   public void appendContent(byte[] data, int start, int len) {
      content.appendByteContent(data,start,len);
   }

   //------------------------------------------------------------------------------
   /**
    * set the data content of the request
    *@param data content of the request
    */
   public void setContent(DataInterface data) { content.setContent(data); }



   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param uri the uri to access
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(String uri) throws UnknownHostException, IOException {
      setURI(uri);
      return sendRequest();
   }

   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param uri the uri to access
    *@param data byte[] to send with request
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(String uri, byte[] data) throws UnknownHostException, IOException  {
      setURI(uri);
      return sendRequest(data);
   }

   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param uri the uri to access
    *@param data data to set for the request
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(String uri, DataInterface data) throws UnknownHostException, IOException  {
      setURI(uri);
      setContent(data);
      return sendRequest();
   }

   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param data byte[] to send with request
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(byte[] data) throws UnknownHostException, IOException { return sendRequest(data,0,data.length); }

   //------------------------------------------------------------------------------
   /**
    * set the content to byte data and send off the request
    *@param data byte[] to send with request
    *@param start starting offset to data
    *@param len length of data
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(byte[] data, int start, int len) throws UnknownHostException, IOException  {
      content.setByteContent(data,start,len);
      return sendRequest();
   }

   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@exception java.io.IOException thrown on problems connecting to server
    *@exception java.net.UnknownHostException thrown on problems connecting to server
    *@return the http response
    */
   public HttpClientResponse sendRequest() throws UnknownHostException, IOException {
      this.startTime = System.currentTimeMillis();
      this.setStart = false;
      SocketFactory socketFactory;
      
      // https uses the default SSL socket factory; any other protocol uses plain sockets.
      if(urlProtocol.equalsIgnoreCase("https")) 
         socketFactory = SSLSocketFactory.getDefault();
      else
         socketFactory = SocketFactory.getDefault();
      
      Socket sock;

      // Neither host form set fails here, before any socket is opened.
      if (ihost==null)  {
         if (host==null)
            throw new UnknownHostException("No host specified");
         sock = socketFactory.createSocket(host,port);
      }
      else {
         sock = socketFactory.createSocket(ihost,port);
      }
      // The socket is closed right after the response is built, so anything the response reads
      // from the stream must be read while it is constructed.
      HttpClientResponse rc;
      try {
         if (sock instanceof SSLSocket) {
            SSLParameters params = ((SSLSocket) sock).getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) sock).setSSLParameters(params);
         }
         rc = sendRequest(sock);
      }
      finally {
         sock.close();
      }
      return rc;
   }
   


   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param sock socket to talk to
    *@exception java.io.IOException thrown on problems talking to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(Socket sock) throws IOException {
      DataOutputStream os = new DataOutputStream(sock.getOutputStream());

      InputStream is = sock.getInputStream();

      return sendRequest(os,is);
   }

   //------------------------------------------------------------------------------
   /**
    * provide the data for the url and send off the request
    *@param os output stream
    *@param is input stream to talk to
    *@exception java.io.IOException thrown on problems talking to server
    *@return the http response
    */
   public HttpClientResponse sendRequest(DataOutputStream os, InputStream is) throws IOException {
	   if(setStart)
		   this.startTime = System.currentTimeMillis(); 
	    this.setStart = true; 
	      this.startSendingTime = System.currentTimeMillis(); 
      String s = method+" "+uri+" "+protocol+"\r\n";
      if (debug) writeInfo(s);
      os.writeBytes(s);

      writeHeaders(os);
      // Explicitly set headers go out first. The defaults only add HOST and CONTENT-LENGTH when
      // those headers are absent.
      if (addAdditionalHeaders) writeDefaultHeaders(os);
      if (debug) writeInfo("\r\n");
      // Ends the header block before the body.
      os.write(lineFeedByte);

      // send content
      content.toOutputStream(os);

      // In debug mode the content is written a second time, to System.out, after it was sent.
      if (debug)
         content.toOutputStream(System.out);

      os.flush();
      this.sentTime = System.currentTimeMillis(); 

      // obtain responses
      if (debug) writeInfo("I> Starting to receive response\r\n");
      HttpClientResponse rc = receiveResponse(is);

      this.completeTime = System.currentTimeMillis();
      return rc;
   }

   //------------------------------------------------------------------------------
   /**
    * write the default http headers
    *@param os output stream to write to
    */
   protected void writeDefaultHeaders(DataOutputStream os) throws IOException {
      // Keys are looked up through convertKey, the same form setHeader stores them in. The HOST
      // value carries no port.
      if (!containsHeader(convertKey("host"))) {
         String s = "HOST: "+getHost()+"\r\n";
         if (debug) writeInfo(s);
         os.writeBytes(s);
      }

      // Left out for an empty body. A 12-byte body gives "CONTENT-LENGTH: 12".
      if (!containsHeader(convertKey("content-length")) &&
          content.size()>0) {
         String s="CONTENT-LENGTH: "+content.size()+"\r\n";
         if (debug) writeInfo(s);
         os.writeBytes(s);
      }
   }

   //------------------------------------------------------------------------------
   /**
    * receive an http response from the server
    *@param is input stream to read from
    *@exception java.io.IOException thrown on problems parsing http headers
    */
   protected HttpClientResponse receiveResponse(InputStream is) throws IOException {
      // This request is passed as the response's logger, so response messages go through this
      // request's writeInfo.
      return new HttpClientResponse(is,this);
   }
}
