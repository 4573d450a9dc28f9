/*
 * Pluggable that acts as an HTTP client for one server. It can fetch objects as a source, post or
 * erase them as a sink, and post batches of acks. init fills fields through the token callbacks
 * registered in setConfigTokens. It then resolves the server address, the optional authorization
 * and compressor pluggables and the port, and normalizes the root path. read, write, erase and
 * processAck each build an HttpClientRequest and pass it to sendHttpRequest, which prefixes root,
 * sends through sendRequest (basic authorization, optional keep-alive socket pool) and reports a
 * bad status or an IOException as a null result. For reads, handleHttpResponse copies the status
 * line, headers and optionally decoded body into the read interface. Each entry point sets the
 * isSink, isSource or isAck flag that getStats uses to choose its stats shape.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.AuthorizationPluggable;
import com.ibm.webos.api.CompressorAPIInterface;
import com.ibm.webos.api.CompressorPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.WriteAPIInterface;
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HttpPluggable extends DaemonPluggable implements SinkPluggable, SourcePluggable, 
AckPluggable, SystemDispatching, StatsProducer, LogMsgType{
    
    protected String      machinename;
    protected String      machineaddress;
    /**
     * The -1 default makes init fail unless the stanza supplies a "port" token.
     */
    protected int         port                  = -1;
    protected String      root                  = "";
    protected boolean     keepAlive             = false;
    protected InetAddress iaddress              = null;
    /**
     * Pool of idle keep-alive sockets; created only when keepAlive is true and touched only
     * through the synchronized getSocket and relSocket.
     */
    ArrayList             sockets;
    /**
     * Zero means setSoTimeout is never called, so new sockets keep their default read timeout.
     */
    protected int         timeout               = 0; // don't do timeout
    protected String      authname              = null;
    protected AuthorizationPluggable auth       = null;
    protected boolean     decompress            = true;
    protected String      compressorname        = null;
    protected CompressorPluggable compressor    = null;
    protected boolean     isAck                 = false;
    /**
     * Zero or negative leaves acks untruncated.
     */
    int                   maxAckLen             = -1;   
    
    // cached Class objects for the pluggable lookups
    static Class class$com$ibm$webos$plugin$Machine;
    /**
     * These cached Class objects are filled on first use by classForName in init and reused for
     * the pluggable lookups.
     */
    static Class class$com$ibm$webos$plugin$Authorization;
    static Class class$com$ibm$webos$api$CompressorPluggable;

    public void init(PluggableConfig config) throws PluggableException{
	super.init(config);
	HashMap hs = new HashMap(15);
	setConfigTokens(hs);
	// A stanza with missing or unparsable tokens stops here, before any lookup uses the unset
	// fields.
	boolean valid = verifyCompleteStanza(hs);
	
	if (!valid) {
	    throw new PluggableException(config, "failed initialization");
    	}

	// Without a "machine" token, "machine-address" is resolved directly and also copied into
	// machinename, so error URLs show the address.
	if (machinename==null){
	    if(machineaddress==null){
		logConfigError("HTTP00", "machine", null);
		valid = false;
	    }
	    else{
		machinename = machineaddress;
		try {
		    iaddress = InetAddress.getByName(machineaddress);
	        } catch (UnknownHostException uhe){
		    logConfigError("HTTP01", machineaddress, getName());
		    valid = false;
	    	}
	    }
	}
	else{ // Look up machine pluggable for address
	    // The named Machine pluggable supplies the InetAddress; no DNS lookup is done here.
	    Machine machine = (Machine) getPluggableContext().getPluggable(machinename,
	      class$com$ibm$webos$plugin$Machine == null ? (class$com$ibm$webos$plugin$Machine = classForName("com.ibm.webos.plugin.Machine")) : class$com$ibm$webos$plugin$Machine);
	    if (machine == null){
		logConfigError("HTTP02", "machine", machinename);
		valid = false;
	    }
	    else{
		iaddress = machine.getAddress();
	    }
	}
	if (authname != null){
	    auth = (Authorization) getPluggableContext().getPluggable(authname,
	      class$com$ibm$webos$plugin$Authorization == null ? (class$com$ibm$webos$plugin$Authorization = classForName("com.ibm.webos.plugin.Authorization")) : class$com$ibm$webos$plugin$Authorization);
	    if (auth == null){
		logConfigError("HTTP02", "authorization", authname);
		valid = false;
	    }
	}
	if (compressorname != null){
	    compressor = (CompressorPluggable) getPluggableContext().getPluggable(compressorname,
	      class$com$ibm$webos$api$CompressorPluggable == null ? (class$com$ibm$webos$api$CompressorPluggable = classForName("com.ibm.webos.api.CompressorPluggable")) : class$com$ibm$webos$api$CompressorPluggable);
	    if (compressor == null){
		logConfigError("HTTP02", "compressor", compressorname);
		valid = false;
	    }
	}
	// A negative port also catches the -1 default when "port" was never given.
	if (port < 0){
	    logConfigError("HTTP03", Integer.toString(port), null);
	    valid = false;
	}
	
	if (root.length() > 0) {
	    if (root.charAt(0) != '/' && !root.regionMatches(true, 0, "http://", 0, 7))
		root = "/" + root;
	    if (root.charAt(root.length() - 1) == '/')
		root = root.substring(0, root.length() - 1);
	}

	// All lookup and port errors above are logged before this single throw.
	if (!valid) {
	    throw new PluggableException(config, "failed initialization");
    	}
	
	// The pool exists only in keep-alive mode, and only that branch of sendRequest calls getSocket
	// and relSocket.
	if (keepAlive)
	    sockets = new ArrayList();
    }
    
    /**
     * Each callback stores its parsed value into the matching field and returns true; verifyStanza
     * invokes them, so the fields are set before init's checks run.
     */
    protected void setConfigTokens(Map has){
	super.setConfigTokens(has);

	has.put("machine", new StringTokenData(){
		protected boolean setValue(String data) {machinename = data; return true;}
	    });
	has.put("machine-address", new StringTokenData(){
		protected boolean setValue(String data) {machineaddress = data; return true;}
	    });
	has.put("port", new IntTokenData(){
		protected boolean setValue(int data) {port = data; return true;}
	    });
	has.put("root", new StringTokenData(){
		protected boolean setValue(String data) {root = data; return true;}
	    });
	has.put("keep-alive", new BooleanTokenData(){
		protected boolean setValue(boolean data) {keepAlive = data; return true;}
	    });
	has.put("timeout", new IntTokenData(){
		protected boolean setValue(int data) {timeout = data; return true;}
	    });
	has.put("authorization", new StringTokenData(){
		protected boolean setValue(String data) {authname = data; return true;}
	    });
	has.put("decompress", new BooleanTokenData(){
		protected boolean setValue(boolean data) {decompress = data; return true;}
	    });
	has.put("compressor", new StringTokenData(){
		protected boolean setValue(String data) {compressorname = data; return true;}
	    });
	has.put("max-ack-line-length", new IntTokenData(){
		protected boolean setValue(int data) {maxAckLen = data; return true;}
	    });
    }

    /**
     * When only processAck has run, or nothing has yet, a plain TaskStats is built from
     * getTaskStats and marked "ack" if acks were sent; once read, write or erase has run, the
     * parent's stats are used.
     */
    public Stats getStats(){
	Stats s;
	if(!isSink && !isSource){
	    s = new TaskStats(getName());
	    getTaskStats((TaskStats)s);
	    if(isAck){
		((TaskStats)s).type = "ack";
	    }
	    return s;
	}
	else
	    return super.getStats();
    }

    /**
     * A "rename-object-to" response header is passed to the read interface as the object's new
     * name before the body is handled.
     */
    public boolean read(String name, ReadAPIInterface rapii){
	isSource = true;
	HttpClientResponse response = sendHttpRequest(new HttpClientRequest(iaddress, port), name, rapii);
	if (response != null){
	    String renameTo = response.getValue("rename-object-to");
	    if (renameTo != null)
		rapii.setNewName(renameTo);
	}
	return handleHttpResponse(response, rapii);
    }

    /**
     * send a list of acks  as one POST to the spout
     */
    public boolean processAck(Ack[] acks, APIInterface papii){
	isAck = true;
	HttpClientRequest request = new HttpClientRequest(iaddress, port);
		  	  	
	CharArray buffer = new CharArray();
	for (int i = 0; i < acks.length; i ++) {
	    String temp =  acks[i].getFormatedMessage();
	    if( maxAckLen > 0 && temp.length() > maxAckLen)
		buffer.append(temp.substring(0, maxAckLen));
	    else
		buffer.append(temp);
	    buffer.append("\r\n");
	}
	request.setHeader("Content-type", "application/x-trigger-msglist");
	request.setMethod("POST");
	request.setContent(buffer.getBytes());
	return sendHttpRequest(request, "", papii) != null;
    }


    /**
     * Erase is a POST to the object URL with "?command=erase" appended; success means a good HTTP
     * status.
     */
    public boolean erase(String name, APIInterface apii){
	isSink = true;
	HttpClientRequest request = new HttpClientRequest(iaddress, port);
	request.setMethod("POST");
	return sendHttpRequest(request, name + "?command=erase", apii) != null;
    }

    public boolean write(String name, DataInterface data, WriteAPIInterface wapii){
	isSink = true;

	updateStats(data.size());

	HttpClientRequest request = new HttpClientRequest(iaddress, port);
	String contentType = data.getContentType();
	if (contentType!=null)
	    request.setHeader("Content-type", contentType);
	else
	    text(2L, this.getClass().getName(), "Warning", "Not content-type set because requestor did not specify one", null);
	request.setHeader("Content-length", "0");
	request.setMethod("POST");

	// With a compressor, its output and any content encoding replace the raw data; a failed
	// compress returns false without sending anything.
	if (compressor == null)
	    request.setContent(data);
	else{
	    HttpCompressorAPIInterface hcapii = new HttpCompressorAPIInterface(wapii);
	    if (!compressor.compress(name, data, hcapii))
		return false;
	    if (hcapii.encoding != null)
		request.setHeader("content-encoding", hcapii.encoding);
	    request.setContent(hcapii.content);
	}
	
	// The write interface's ID travels as a request header, and interfaces that implement
	// SetHttpHeadersInterface may add or change headers last.
	request.setHeader("x-daedalus-id", wapii.getID());
	if (wapii instanceof SetHttpHeadersInterface)
	    ((SetHttpHeadersInterface)wapii).setHttpHeaders(request);

	return sendHttpRequest(request, name, wapii) != null;
    }

    private HttpClientResponse sendHttpRequest(HttpClientRequest request, String name, APIInterface apii){

	name = root+name;
	request.setURI(name);

	try{
	    HttpClientResponse response = sendRequest(request);

	    int status = response.getStatus();
	    if (! checkHttpStatus(status)){
		String msg = response.getStatusMessage();
		if (msg==null) msg = "";
		msg = "Error ("+status+" "+msg+") accessing '"+
		    "http://"+machinename + ":" + port + name+
		    "'";
		text(4L, getClass().getName(), apii.getID(), msg, null);
		apii.setError(msg);
		return null;
	    }
	    return response;
	}catch(IOException ioe){
	    // "Exception (java.blah) accessing 'http://host:port/uri' "

	    String msg = "Exception ("+ioe.toString()+") accessing '"+
		"http://"+machinename + ":" + port + name+
		"'";
	    text(4L, getClass().getName(), apii.getID(), msg, null);
	    apii.setError(msg);
	    return null;
	}
    }
    
    /**
     * also handles authorization
     */
    private HttpClientResponse sendRequest(HttpClientRequest request) throws IOException{
	if (auth != null){
	    String userpasswd = BASE64.encode(auth.getUser() + ':' + auth.getPassword());
	    request.setHeader("Authorization", "Basic "+userpasswd);
	}
	if (keepAlive){
	    request.setHeader("Connection", "Keep-Alive");
	    HttpClientResponse response = null;
	    Socket socket = getSocket();
	    if (socket != null){
		try{
		    response = request.sendRequest(socket);
		}catch(IOException ioe){
		    text(137438953472L, getClass().getName(), "KeepAlive", "Discarding reused socket because it is no longer alive ({0})", ioe.toString(), null);
		    socket.close();
		}
	    }
	    if (response == null){
		socket = new Socket(iaddress, port); 
		try{
		    // The timeout is applied only to newly opened sockets; pooled ones keep whatever was
		    // set when they were created.
		    if (timeout > 0) socket.setSoTimeout(timeout); 
		    response = request.sendRequest(socket);
		}catch(IOException ioe){
		    socket.close();
		    throw ioe;
		}
	    }
	    relSocket(socket);
	    return response;
	}
	else{
	    Socket socket = new Socket(iaddress, port); 
	    try{
		if (timeout > 0) socket.setSoTimeout(timeout); 
		return request.sendRequest(socket);
	    }finally{
		socket.close();
	    }
	}
    }
    
    /**
     * Takes the most recently released socket, or returns null when the pool is empty so the
     * caller opens a new one.
     */
    private synchronized Socket getSocket(){
	if (sockets.size() == 0)
	    return null;
	return (Socket)sockets.remove(sockets.size()-1);
    }
    private synchronized void relSocket(Socket socket){
	sockets.add(socket);
    }

    /**
     * A null response means sendHttpRequest has already reported the error. The headers are
     * rebuilt as text, for example "HTTP/1.1 200 OK\r\nname: value\r\n" followed by a blank line.
     */
    private boolean handleHttpResponse(HttpClientResponse response, ReadAPIInterface rapii){
	if (response == null)
	    return false;

	CharArray headers = new CharArray();
	headers.append(response.getProtocol()+" "+response.getStatus()+" "+response.getStatusMessage()+"\r\n");
	for (Enumeration headerNames = response.getHeaders(); headerNames.hasMoreElements();){
	    String name = (String) headerNames.nextElement();
	    headers.append(name + ": "+ response.getValue(name)+"\r\n");
	}
	headers.append("\r\n");

	rapii.setHeaders(headers);

	// Decoding applies only when the server sent content-encoding and decompress is on; otherwise
	// the raw bytes are passed through, an absent body becomes an empty array, and the stats are
	// not updated for it.
	String encoding = response.getValue("content-encoding");
	if (! decompress)
	    encoding = null;
	if (encoding == null){
	    byte[] content = response.getContent();
	    if (content != null){
		rapii.setContent(content);
		updateStats(content.length);
	    }
	    else
		rapii.setContent(new byte[0]);
	}
	else{
	    try{
		// The whole decoded stream is read into memory before being handed on; a decoding
		// IOException is logged and set as the read error.
		InputStream ir = response.getDecodedInputStream();
		ByteArray data = new ByteArray(ir);
		rapii.setContent(data);
		updateStats(data.size());
	    }catch(IOException ioe){
		String msg = "Received exception ("+ioe.toString()+") decoding";
		text(4L, getClass().getName(), rapii.getID(), msg, null);
		rapii.setError(msg);
		return false;
	    }
	}
	return true;
    }

    /**
     *  Returns true if the http status is good for a sink or read...
     */
    private static boolean checkHttpStatus(int status){
	if (status < 299)
	    return true;

	return false;
    }
    
    /**
     * Collects the result of a compressor run for the outgoing request.
     */
    class HttpCompressorAPIInterface implements CompressorAPIInterface{

	String encoding = null;
	DataInterface content = null;
	APIInterface base = null;
	HttpCompressorAPIInterface(APIInterface base){ this.base = base; }

	public String getID() { return base.getID(); }
	public void setError(String msg){ base.setError(msg); }
	public void setContent(DataInterface data){ content = data; }
	public void setContentEncoding(String encoding){ this.encoding = encoding; }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so init's
     * lookups need no extra handling.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
