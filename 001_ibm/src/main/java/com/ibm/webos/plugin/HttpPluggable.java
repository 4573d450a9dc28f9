package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.AuthorizationPluggable;
import com.ibm.webos.api.CompressorAPIInterface;
import com.ibm.webos.api.CompressorPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.net.HttpClientResponse;
import com.ibm.webos.util.BASE64;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Connects this plugin to one HTTP server as a source (read), a sink (write, erase) and an ack
 * target. Every request URI is root followed by the key.
 */
public class HttpPluggable extends DaemonPluggable
  implements SinkPluggable, SourcePluggable, AckPluggable, SystemDispatching, 
		     StatsProducer, LogMsgType {

  protected String machinename;
  protected String machineaddress;
  protected int port = -1;
  protected String root = "";      // Root of the object space.  This is
                                   // followed by a daedalus id to form a 
                                   // valid URL
    
  protected boolean keepAlive = false;
  protected InetAddress iaddress = null;
  ArrayList sockets;

  protected int timeout = 0;

  protected String authname = null;
  protected AuthorizationPluggable auth = null;

  protected boolean decompress = true;

  protected String compressorname = null;
  protected CompressorPluggable compressor = null;

  protected boolean isAck = false;
  int maxAckLen = -1;

  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);

    /* Verify all the config data */
    HashMap tokens = new HashMap(15);
    // The token handlers write straight into the fields of this object, and the checks below read
    // those fields.
    setConfigTokens(tokens);

    boolean rc = verifyCompleteStanza(tokens);
    if (rc == false) {
      /* Error condition */
      throw new PluggableException(config, "failed initialization");
    }

    /* Verify machine config */
    if (machinename == null) {
      // A named "machine" pluggable wins; "machine-address" is used only without one, and it then
      // also stands in as machinename in error messages.
      if (machineaddress == null) {
        logConfigError("HTTP00", "machine", null);
        // Errors only clear rc, so every configuration problem is logged before the single
        // exception at the end.
        rc = false;
      }
      else {
          machinename = machineaddress;
          try {
              iaddress = InetAddress.getByName(machineaddress);        
          }
          catch (java.net.UnknownHostException e) {
            logConfigError("HTTP01", machineaddress, getName());
            rc = false;
          }

      }
    }
    else {
      Machine machine = (Machine)getPluggableContext().getPluggable(machinename, com.ibm.webos.plugin.Machine.class);
      if (machine == null) {
        logConfigError("HTTP02", "machine", machinename);
        rc = false;
      }
      else {
        iaddress = machine.getAddress();
      }
    }
    
    /* Verify authorization config */
    if (authname != null) {
      auth = (Authorization) getPluggableContext().getPluggable(authname, com.ibm.webos.plugin.Authorization.class);
      if (auth == null) {
        logConfigError("HTTP02", "authorization", authname);
        rc = false;
      }
    }


    if (compressorname != null) {
      compressor = (CompressorPluggable) getPluggableContext().getPluggable(compressorname, com.ibm.webos.api.CompressorPluggable.class);
      if (compressor == null) {
        logConfigError("HTTP02", "compressor", compressorname);
        rc = false;
      }
    }

    /* Verify port config */
    if (port < 0) {
      logConfigError("HTTP03", Integer.toString(port), null);
      rc = false;
    }

    /* Do root checks */
    if (root.length() > 0) {
      /* If root doesn't begin with a / and it doesn't begin with http:// we 
         assume that the intention is to add a / in front of it */
      if (root.charAt(0) != '/' && root.regionMatches(true, 0, "http://", 0, 7) != true) {
        root = new StringBuffer("/").append(root).toString();
      }
      /* Strip off trailing / */
      if (root.charAt(root.length() - 1) == '/') {
        // For example "/docs/" becomes "/docs", and a root of "/" becomes empty. Keys therefore
        // supply their own leading separator.
        root = root.substring(0, root.length() - 1);
      }
    }
    
    if (rc == false) {
      /* Error condition */
      throw new PluggableException(config, "failed initialization");
    } 

    // The socket pool exists only with keep-alive, and getSocket and relSocket are reached only in
    // that case.
    if (keepAlive) sockets = new ArrayList();
  }


  protected void setConfigTokens(Map tokens) {
    super.setConfigTokens(tokens);

    tokens.put("machine", new StringTokenData() {
        protected boolean setValue(String value) {
          machinename = value;
          return true;
        }
      }
    );
    tokens.put("machine-address", new StringTokenData() {
            protected boolean setValue(String value) {
              machineaddress = value;
              return true;
            }
          }
        );
    tokens.put("port", new IntTokenData() {
      protected boolean setValue(int value) {
        port = value;
        return true;
      }
    }
    );

    tokens.put("root", new StringTokenData() {
      protected boolean setValue(String value) {
        root = value;
        return true;
      }
    }
    );

    tokens.put("keep-alive", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        keepAlive = value;
        return true;
      }
    }
    );

    tokens.put("timeout", new IntTokenData() {
      protected boolean setValue(int value) {
        timeout = value;
        return true;
      }
    }
    );

    // The authorization plugin.
    tokens.put("authorization", new StringTokenData() {
      protected boolean setValue(String value) {
        authname = value;
        return true;
      }
    }
    );


    // decompress boolean: whether to perform automatic decompression of 
    // content-encoding protocols.
    tokens.put("decompress", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        decompress = value;
        return true;
      }
    }
    );

    // compressor plugin name.
    tokens.put("compressor", new StringTokenData() {
      protected boolean setValue(String value) {
        compressorname = value;
        return true;
      }
    }
    );
    
    tokens.put("max-ack-line-length", new IntTokenData() {
    	protected boolean setValue(int value) {
    	  maxAckLen = value;
    	  return true;
    	}
      }
      );
  }

  // StatsProducer implementation
  public Stats getStats() {
    // isSink, isSource and isAck are set by the first read, write, erase or processAck call, so
    // the kind of stats returned depends on which calls have happened so far.
    Stats stat;
    // If we are not a source/sink, we return a TaskStats (typed "ack" when
    //  generating Acks). Otherwise, we return the DaemonPluggable stats
    if (isSink || isSource) stat = super.getStats();
    else {
      stat = (new TaskStats(getName()));
      getTaskStats((TaskStats)stat);
      if (isAck) ((TaskStats)stat).type = "ack";
    }
    return stat;
  }

  public boolean read(String key, com.ibm.webos.api.ReadAPIInterface api) {
    isSource = true;

    /* Create an HttpClientRequest to read the document */
    HttpClientRequest req = new HttpClientRequest(iaddress, port);

    /* Perform the HTTP request */
    HttpClientResponse res = sendHttpRequest(req, key, api);

    if (res != null) {
      /* See if the doc has been renamed.  If so, set the new name */
      String newname = res.getHeader("rename-object-to");
      if (newname != null) {
        api.setNewName(newname);
      }
    }

    // A null response, from a send error or a failing status, yields false.
    return handleHttpResponse(res, api);
  }

  public boolean processAck(com.ibm.webos.api.Ack[] acks, APIInterface api) {
    isAck = true;
    HttpClientRequest req = new HttpClientRequest(iaddress, port);
    
    /* Create a Trigger-Message-List from the array of acks */
    CharArray buf = new CharArray();
    // Each ack becomes one CRLF-terminated line. A positive max-ack-line-length truncates it, for
    // example to the first 80 characters; zero or a negative value means no limit.
    for (int i = 0; i < acks.length; i++) {
    	String line = acks[i].getFormatedMessage();
        if (maxAckLen > 0)
          buf.append(line.substring(0,Math.min(line.length(), maxAckLen)));
        else
          buf.append(line);
        buf.append("\r\n");
    }

    /* Set the content of the request to this Trigger-Message-List */
    req.setHeader("Content-type", "application/x-trigger-msglist");
    req.setMethod("POST");
    req.setContent(buf.getBytes());
    // An empty key posts to the root itself.
    HttpClientResponse res = sendHttpRequest(req, "", api);
    // Only whether the post succeeded matters; the response body is ignored.
    if (res != null) {
      return true;
    }
    else {
      return false;
    }
    
  }


  public boolean erase(String key, com.ibm.webos.api.APIInterface api) {
    isSink = true;
    
    // create request to erase a document
    HttpClientRequest req = new HttpClientRequest(iaddress, port);
    req.setMethod("POST");
    // For example key "/a" gives URI root + "/a?command=erase".
    HttpClientResponse res = sendHttpRequest(req, 
                                new StringBuffer(String.valueOf(key)).append("?command=erase").toString(), api);
    if (res != null) {
      return true;
    }
    else {
      return false;
    }
  }


  public boolean write(String key, com.ibm.webos.util.DataInterface data, com.ibm.webos.api.WriteAPIInterface api) {
      
    isSink = true;  // Set to let the DaemonPluggable know we are a Sink
    // Counted before sending, so failed writes are counted too.
    updateStats(data.size());
    
    HttpClientRequest req = new HttpClientRequest(iaddress, port);
    String ct = data.getContentType();
    if (ct != null) {
      req.setHeader("Content-type", ct);
    }
    else {
      text(2L, getClass().getName(), "Warning", "Not content-type set because requestor did not specify one" , null);
    }
    
    req.setHeader("Content-length","0");
    req.setMethod("POST");

    if (compressor == null) {
      // No compressor set.   Load up the stream buffer
      req.content.setContent(data);
    } else {
      // set up an adapter that will pass the compressor the request
      // object, and will collect the return data from the adapter
      // and patch it back into the http request object.
      HttpCompressorAPIInterface plugee = new HttpCompressorAPIInterface(api);
      
      // On failure no request is sent; the compressor reports its error through plugee to api.
      if (!compressor.compress(key, data, plugee)) {
	return false;
      }

      // content-encoding is sent only when the compressor reported an encoding.
      if (plugee.encoding != null) {
	req.setHeader("content-encoding", plugee.encoding);
      }
      req.content.setContent(plugee.content);
    }

    req.setHeader("x-daedalus-id", api.getID());

    // The api can add or override headers last, after all those set above.
    if (api instanceof SetHttpHeadersInterface) {
      ((SetHttpHeadersInterface)api).setHttpHeaders(req);
    }

    HttpClientResponse res = sendHttpRequest(req, key, api);

    if (res != null) {
      return true;
    }
    else {
      return false;
    }
  }


  /**
   * Collects the compressor's output for the request and forwards ID lookups and errors to the
   * wrapped api.
   */
  class HttpCompressorAPIInterface implements CompressorAPIInterface {
    // state collected from the compressor
    String encoding = null;
    DataInterface content = null;
	APIInterface base = null;

    HttpCompressorAPIInterface(APIInterface base) {
      this.base = base;
    }
  
    // API Interface

    public String getID() {
      return base.getID();
    }
    
    public void setError(String error) {
      base.setError(error);
    }

    // Compressor API methods
    
    /**
     * Sets the content buffer
     */
    public void setContent(com.ibm.webos.util.DataInterface buf)
    {
      content = buf;
    }
    
    public void setContentEncoding(String encoding) {
      this.encoding = encoding;
    }
    
  }


  /**
   * Sends an HTTP request.  This method builds the URI in the request that
   * is passed in, and sends it off.
   * @param req The request to send
   * @param key The URI to request.  This is the 'filename' portion of the URI.
   * @param api An API object that is used to get the request ID, and to
   *        set the error in case something goes wrong.
   * @return An HTTP response object or null if there was an error sending
   *         the request.
   */
  private HttpClientResponse sendHttpRequest(HttpClientRequest req,
                                         String key,
                                         APIInterface api) {
    // No separator is inserted, for example root "/docs" and key "/a" give "/docs/a".
    String uri = new StringBuffer(String.valueOf(root)).append(key).toString();
    req.setURI(uri);

    try {
      HttpClientResponse res = sendRequest(req);
      int status = res.getStatus();
      // On failure the error is logged and set on api, and null is returned; callers treat null as
      // failure.
      if (checkHttpStatus(status) == false) {
        String smsg = res.getStatusMessage();
        if (smsg == null) smsg = "";
        String msg = new StringBuffer("Error (").append(status).append(" ").append(smsg).append(") accessing '").append("http://").append(machinename).append(":").append(port).append(uri).append("'").toString();
        text(4L, getClass().getName(), api.getID(), msg, null);
        api.setError(msg);
        return null;
      }
      return res;
    }
    catch (IOException e) {
      String msg = new StringBuffer("Exception (").append(e.toString()).append(") accessing '").append("http://").append(machinename).append(":").append(port).append(uri).append("'").toString();
      text(4L, getClass().getName(), api.getID(), msg, null);
      api.setError(msg);
      return null;
    }
  }

  private HttpClientResponse sendRequest(HttpClientRequest req)
  throws IOException {
    /* Now add in the authorization */
    if (auth != null) {
      // Basic credentials are "user:password" in BASE64, read and added on every request.
      String authInfo = BASE64.encode(new StringBuffer(String.valueOf(auth.getUser())).append(':').append(auth.getPassword()).toString());
      req.setHeader("Authorization", new StringBuffer("Basic ").append(authInfo).toString());
    }

    if (keepAlive) {
      req.setHeader("Connection", "Keep-Alive");

      HttpClientResponse res = null;
      // A pooled socket is tried first. If it fails it is closed and one fresh socket is opened,
      // so a stale connection costs one retry.
      Socket sock = getSocket();

      if (sock != null) {
        try {
          res = req.sendRequest(sock);
        }
        catch (IOException e) {
          text(137438953472L, getClass().getName(), "KeepAlive", "Discarding reused socket because it is no longer alive ({0})", e.toString(), null);
          sock.close();
        }
      }

      if (res == null) {
        sock = new Socket(iaddress, port);
        try {
          if (timeout > 0) sock.setSoTimeout(timeout);
          res = req.sendRequest(sock);
        }
        catch (IOException e) {
          sock.close();
          throw e;
        }
      }

      // The socket goes back to the pool only after a completed exchange; an IOException on the
      // fresh socket propagates without pooling it.
      relSocket(sock);
      return res;
    } 
    else {
      /* No persistent socket.  Create a socket and send the request on it */
      Socket sock = new Socket(iaddress, port);
      HttpClientResponse res;
      try {
        if (timeout > 0) sock.setSoTimeout(timeout);
        res = req.sendRequest(sock);
      }
      finally {
        sock.close();
      }
      return res;
    }
  }


  /**
   * Last in, first out: the most recently released socket is reused first. Synchronized because
   * concurrent requests share the pool.
   */
  private synchronized Socket getSocket() {
    if (sockets.size() == 0) {
      return null;
    }
    return (Socket)sockets.remove(sockets.size() - 1);
  }

  private synchronized void relSocket(Socket sock) {
    sockets.add(sock);
  }


  private boolean handleHttpResponse(HttpClientResponse res,
                                     com.ibm.webos.api.ReadAPIInterface api) {
    if (res == null) return false;

    CharArray headers = new CharArray();
    // Rebuilds the status line, for example "HTTP/1.1 200 OK", followed by each header and a blank
    // line, as one raw header block.
    headers.append(new StringBuffer(String.valueOf(res.getProtocol())).append(" ").append(res.getStatus()).append(" ").append(res.getStatusMessage()).append("\r\n").toString());

    Iterator enumerate = res.getHeaderNames();
    while (enumerate.hasNext()) {
      String header = (String)enumerate.next();
      headers.append(new StringBuffer(String.valueOf(header)).append(": ").append(res.getHeader(header)).append("\r\n").toString());
    }
    headers.append("\r\n");

    api.setHeaders(headers);

    String encoding = res.getHeader("content-encoding");
    // With decompress off, an encoded body is passed through unchanged.
    if (decompress == false) encoding = null;
    if (encoding == null) {
      byte[] data = res.content.getByteBuffer();
      if (data != null) {
        api.setContent(data);
        updateStats(data.length);
      }
      else {
        // A missing body becomes empty content and is not counted in the stats.
        api.setContent(new byte[0]);
      }
    }
    else { /* We are an API that supports decodings */

      try {
        InputStream in = res.getDecodedInputStream();
        ByteArray b = new ByteArray(in);
        api.setContent(b);
        // The stats count the decoded size, not the bytes received.
        updateStats(b.size());
      }
      catch (IOException e) {
        String msg = new StringBuffer("Received exception (").append(e.toString()).append(") decoding").toString();
        text(4L, getClass().getName(), api.getID(), msg, null);
        api.setError(msg);
        return false;
      }
    }

    return true;
  }
  
  /**
   * For example 200 and 204 succeed, while 304 and 404 fail.
   */
  private static boolean checkHttpStatus(int status) 
  {
  	// Only statuses below 299 count as success
  	if (status < 299) return true;
  	return false;
  }
}
