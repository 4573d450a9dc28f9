package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.net.WebcResponse;
import com.ibm.webos.net.WebcResponseVector;
import com.ibm.webos.net.WebcWriter;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.Format;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Implementation of 2216 output
 * 
 * This class sends objects to a 2216 cache through the webcache
 * 2216 subvector protocol.
 * 
 * protocol data flow:
 * writing to 2216:
 * 
 * write sends the URL and the data of the object to the 2216 at 
 * the configured port
 * 
 * erase sends a message to 2216 to invalidate the object with the
 * given URL.
 * 
 */
public class R2216Pluggable extends DaemonPluggable implements SinkPluggable, 
/* */ SystemDispatching, StatsProducer {
  
  protected String machinename = null;
  protected InetAddress machine = null;
  protected short port = 0;
  protected String cluster_id = null;
  protected short cluster_port= 0;
  protected InetAddress cluster_address= null;

  /**
   * indicator as to whether or not the client supports persistent connections
   */
  protected boolean persistent_connection = true;

  /**
   * 2216 url naming scheme specifier - default ""
   */
  protected String root = "";

  /**
   * counter to pass to WebcWriter in order to correlate 2216 responses
   */
  protected int correlator = 0;

  /**
   * Writer Pluggable
   */
  protected WebcWriter webcWriter = null;

  static Class machineClass; 

    /**
     * Initialize 2216 and web server names and ports
     * 
     */
  public void init (PluggableConfig c) throws PluggableException {
    super.init(c);

    HashMap m = new HashMap(6);

    m.put("machine", new StringTokenData() {
      protected boolean setValue(String value) {
        machinename = value;
        return true;
      }
    }) ;
    
    m.put("port", new IntTokenData() {
      protected boolean setValue(int i) {
        // Narrowing to short keeps only the low 16 bits, so a configured 65535 is stored as -1.
        port = (short)i;
        return true;
      }
    }) ;
    
    m.put("cluster-id", new StringTokenData() {
      protected boolean setValue(String value) {
        cluster_id = value;
        return true;
      }
    }) ;

    m.put("cluster-port", new IntTokenData() {
      protected boolean setValue(int i) {
        // The same narrowing to short applies as for port.
        cluster_port = (short)i;
        return true;
      }
    }) ;

    m.put("root", new StringTokenData() {
      protected boolean setValue(String value) {
        root = value;
        return true;
      }
    }) ;

    m.put("keep-alive", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        persistent_connection= b;
        return true;
      }
    }) ;

    boolean b = verifyCompleteStanza(m);
    
    // The named pluggable must be a Machine. Its Class is loaded once and cached in the static
    // machineClass.
    Machine mach = (Machine) getPluggableContext().getPluggable(machinename,
      /* */ machineClass == null ?                                    
      (machineClass = loadClass("com.ibm.webos.plugin.Machine")) : machineClass);
    
    if (mach == null) {
      logConfigError("No machine stanza for " + machinename
          + " found parsing stanza " + getName());
      b = false;
    } else {
      machine = mach.getAddress();
    }
    
    // The cluster host is resolved once, at init; a name that cannot be resolved fails init rather
    // than the first write.
    try {
      cluster_address = InetAddress.getByName(cluster_id);
    } catch (UnknownHostException u) {
      logConfigError("2216 cluster host" + cluster_id + " cannot be resolved.");
      b = false;
    }
    
    // Clean up the root directory if it is defined.
    if (root.length() > 0) {
      if (root.charAt(0) != '/') {
        root = "/" + root;
      }
      if (root.charAt((root.length())-1)  == '/') {
        root = root.substring(0,root.length()-1);
      }
    }
    
    // Every check above has run by this point, so all configuration errors are logged together.
    if (!b) throw new PluggableException(c, "failed initialization");
    
  }

  /**
   * This Dispatchable object is not multi-threaded, so just return 1
   */
  public int getNumThreads () {
    // write and erase share webcWriter and correlator without locking; a single thread keeps them
    // consistent.
    return 1;
  }

    /**
     * write generates a 2216 ADD message (with subvectors) to the 
     * specified cache.
     * 
     * @param monitored_object has to be named after the URL of a 
     * document which should be keyed into the cache directory.
     * @param dataObject has to be the data of that monitored object.
     * @param writeAPI has to be an instance of WriteAPIInterface used
     *                    to return completion status of the write
     *                    request.
     *          
     * possible errors: 
     *  
     *  "IO Errors writing to 2216 at " + machinename + ", requeuing."
     *            This indicates that there was a problem sending the 
     *            data to the 2216.
     *            
     *  "Cannot initiate connection to 2216 at " + machinename
     *            This indicates that no connection to the 2216
     *            could be opened.
     *            
     */
  
  public boolean write (String monitored_object, DataInterface dataObject,
      WriteAPIInterface writeAPI) {
    
    // Stats are counted before anything is sent, so failed writes are included.
    updateStats(dataObject.size());

    // Convert the URL to a byte string for the URL in the 2216 vector.
    byte[] url = monitored_object.getBytes();
    
    ByteArrayOutputStream out = null;
    byte[] clientData = null;
    long data_len = dataObject.size();
    clientData = dataObject.getBytesCopy();

    byte[] header = null;
   
    DataInterface headers = writeAPI.getHeaders();
    // Without caller-supplied headers, a header is built from the URL extension and the data
    // length.
    if (headers == null) {
      header = generateResponseHeader(url,clientData.length);
    } else {
      long header_len = headers.size();
      header = headers.getBytesCopy();
    }
    
    // The connection opens lazily on the first request, or after an earlier failure has dropped
    // it.
    if (webcWriter == null) {
      webcWriter = new WebcWriter(machine, port, cluster_address,cluster_port );
      try {
        webcWriter.open();
      } catch (java.io.IOException e) {
        log(writeAPI.getID(), "Cannot initiate connection to 2216 at "
            + machinename);
        writeAPI.setError("Cannot initiate connection to 2216 at "
                + machinename);
        webcWriter = null;
        return false;
      }
    }
    
    WebcResponseVector v = null;
    
    try {
      // Post-increment gives each request its own correlator, starting at 0; write and erase draw
      // from the same sequence.
      v = webcWriter.writeObject(url, clientData, header, correlator++);
    } catch (Exception e) {
        // Log the error, close the socket.
      log(writeAPI.getID(), "IO Errors writing to 2216 at " + machinename
              + ", requeuing.");
      writeAPI.setError("IO Errors writing to 2216 at " + machinename
              + ", requeuing.");
      // The writer is closed and dropped so the next request reconnects. A close failure is
      // ignored because the writer is discarded anyway.
      try {
        webcWriter.close();
      } catch (java.io.IOException ce) {
      }
      webcWriter = null;
      return false;
    }
    
    // With keep-alive off, each successful request closes the connection, so the next request
    // opens a new one.
    if (!persistent_connection) {
      if (webcWriter != null) {
        try {
          webcWriter.close();
        } catch (java.io.IOException e) {
        }
        webcWriter = null;
      }
    }
    
    // Responses are logged only on success; the failure paths return before this.
    formatResponse(writeAPI, v);
    return true; 
  }

  /**
   * Generate a plausible HTTP response header.
   * 
   * <p>
   * 
   * The Content-Type is chosen from the extension of the URL
   * (.gif, .jpg, otherwise text/html).
   * 
   * @param url
   *            the URL of the object.
   * @param len
   *            the content length.
   * @return an HTTP header in a byte array.
   */
  
  private byte[] generateResponseHeader(byte[] url, long len) {
    String temp = new String(url);
    
    // The extension is taken from the last '.' anywhere in the URL and matched case-sensitively.
    // "/img/a.gif" gives image/gif, while "/v1.2/page" and "/a.GIF" give text/html. With no '.',
    // or one only at index 0, no Content-Type line is written.
    int dir = temp.lastIndexOf('.');
    String returnData;
    String responseData = "HTTP/1.1 200 Document follows\r\n"
      /*     */ + "Server: Watson Trigger Monitor\r\n";
    returnData = responseData;
    
    // Generate the accept range header.
    returnData += "Accept-Ranges: bytes\r\n";
        
    // Check the extension and adjust the 'Content-Type' line.
    if (dir > 0) {
      String extension = temp.substring(dir);
      if (extension.equals(".gif")) {
        returnData += "Content-Type: image/gif\r\n";
      } else {
        if (extension.equals(".jpg")) {
          returnData += "Content-Type: image/jpg\r\n";
        } else {
          returnData += "Content-Type: text/html\r\n";
        }
      }
    }
    
    // Apply the length to the header.
    returnData += "Content-Length: " + len + "\r\n";
    
    // make the response one-time.
    returnData += "Connection: Close\r\n";
    // The empty line ends the header block.
    returnData += "\r\n";
    
    // The header is encoded with the platform default charset, as is the URL in write.
    return (returnData.getBytes());
  }
  
   /**
    *  format the webcResponse into something we can display.
    */
  void formatResponse(APIInterface in, WebcResponseVector v) {
 
   
    String tempstr = Format.tohex(v.command());
    String tempstr2 = Format.tohex(v.rc());
    String correlator = String.valueOf(v.getCorrelator());
    String clusterport = String.valueOf(v.clusterport());
    String clusteraddr = Format.tohex(v.clusteraddr());
    
    log (in.getID(), 
        "R2216("+getName()+") response: rc("+tempstr2+"), cmd("+tempstr+"), correlator("+correlator+")"
        + ", host("+clusteraddr+"), port("+clusterport+")");
    
    WebcResponse subv[] = v.getSubResponses();
    int i;
    for (i=0; i<subv.length; i++) {
      
      String tempstr3;
      tempstr3 = Format.tohex(subv[i].rc());
      // Only command values 257 and 1025 are logged, as ADD and DELETE.
      switch (subv[i].command()) {
        case 257: 
          log (in.getID(), 
              "    ADD   ("+getName()+") subv rc("+tempstr3+")");
          break;
        case 1025: 
          log (in.getID(), 
              "    DELETE("+getName()+") subv rc("+tempstr3+")");
          break;
        default:
              // other subresponse commands are not logged
      }
    }
  }

    /**
     * erase generates a 2216 DELETE message to the 
     * specified cache.
     * 
     * @param monitored_object has to be named after the URL of a 
     * document which should be keyed into the cache directory.
     * @param apiInterface has to be an instance of APIInterface used
     * to return completion status of the write request.
     *          
     * Possible error: 
     *  
     *  "IO Errors writing to 2216 at " + machinename + ", requeuing."
     *            This indicates that there was a problem sending the 
     *            data to the 2216.
     *            
     *  "Cannot initiate connection to 2216 at " + machinename
     *            This indicates that no connection to the 2216
     *            could be opened.
     */
  public boolean erase (String monitored_object, APIInterface apiInterface) {

      // Convert the URL to a byte string for the URL in the 2216 vector.
      byte[] url = monitored_object.getBytes();

      if (webcWriter == null) {
        webcWriter = new WebcWriter(machine, port, cluster_address,cluster_port );
        try {
          webcWriter.open();
        } catch (java.io.IOException e) {
          log(apiInterface.getID(), "Cannot initiate connection to 2216 at "
            + machinename);
          apiInterface.setError("Cannot initiate connection to 2216 at "
                + machinename);
          webcWriter = null;
          return false;
        }
      }
    
      WebcResponseVector v = null;
      try {
        // Only the URL is sent, with no data or header, and it uses the same correlator sequence
        // as write.
        v = webcWriter.invalidateObject(url, correlator++);
      } catch (Exception e) {
        try {
          log(apiInterface.getID(), "IO Errors writing to 2216 at " + machinename
            + ", requeuing.");
          apiInterface.setError("IO Errors writing to 2216 at " + machinename
                + ", requeuing.");
          webcWriter.close();
        } catch (java.io.IOException ce) {
        }
        webcWriter = null;
        return false;
      }
    
      // The same keep-alive rule as in write applies: with it off, the connection is closed after
      // each successful request.
      if (!persistent_connection) {
        if (webcWriter != null) {
          try {
            webcWriter.close();
          } catch (java.io.IOException e) {
          }
          webcWriter = null;
        }
      }
      
      formatResponse(apiInterface, v);
      return true; 
    }
 
  
  /** 
   * Provide a way to define a class for loading another Pluggable.
   **/
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }


}
