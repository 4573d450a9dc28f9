package com.ibm.webos.daemon;

import com.ibm.kaw.ioutil.ChunkingInputStream;
import com.ibm.kaw.ioutil.LengthedInputStream;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.net.HttpRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * HttpServerRequest object
 */
public class HttpServerRequest extends HttpRequest implements HttpDaemonRequest {
	String path = "";
	String qstring = null;
	String servletPath;
	int contentLen = -1;
	DataInputStream streamdin = null;
	private InputStream directis; // the inputstream that is returned via getInputStream - reused
	protected Throwable savedException = null;
	/**
	 * Creates an Http Request read from the socket
	 */
	public HttpServerRequest(Socket sock) throws IOException {

		this(sock, new DataInputStream(new BufferedInputStream(sock.getInputStream())));
	}

	public HttpServerRequest(Socket sock, DataInputStream din) throws IOException {
		remoteHost = sock.getInetAddress();
		// parse the request into a method, uri and protocol

		String line=readLine(din);

		// Thrown as InterruptedIOException so the listener closes the connection quietly instead
		// of answering 400.
		if (line.length()==0) {
			// an empty first line means there is no further request to read
			throw new InterruptedIOException("First line of request is missing");
		}
		StringTokenizer tok=new StringTokenizer(line);
		// Fewer than two tokens is a plain IOException, which the listener answers with 400.
		if (tok.countTokens()<2) { // in any case we should at least have
								   // a method name and a uri
			throw new IOException("Invalid Http header found '"+line+"'");   }
		method=tok.nextToken();
		uri=tok.nextToken();
		// The protocol token is optional; without it the protocol is left unchanged.
		if (tok.countTokens() >= 1) { // if the protocol is not included, send what we can
			protocol=tok.nextToken();
		}

		readPayload(din);
		// Decoding happens only when the daemon enables it; if it fails, the raw uri is kept.
		// servletPath starts out as the resulting uri.
		if(Daemon.theDaemon.urlDecoding) {
			try {
				uri = URLDecoder.decode(uri);
			}
			catch (Exception e) {
				writeInfo("Exception decoding uri :" + e.toString());
			}
		}	
		servletPath = uri;
	}

	public void writeInfo(String msg) {
		Daemon.log.text(1L, this.getClass().getName(), "info", msg, null);
	}

	/**
	 * settor method for the path of the request
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gettor method
	 */
	public String getPathInfo() {
		return this.path;
	}

	/**
	 * settor method for the query string of the request
	 */
	public void setQueryString(String qstring) {

		this.qstring = qstring;
	}

	/**
	 * Gettor method
	 */
	public String getQueryString() {
		return qstring;
	}

	/**
	 * settor method for the servlet path of the request
	 */
	public void setServletPath(String matchUri) {
		servletPath = matchUri;
	}
	/**
	 * Gettor method
	 */
	public String getServletPath() {
		return servletPath;
	}


	/**
	 * Convenience method for the mime type of the request input
	 */
	public String getContentType() {
		return getHeader("content-type");
	}

	/**
	 * host from which the request originated
	 * @return the hostname from which this request was made
	 */
	public String getRemoteHost() {
		return remoteHost.getHostName();
	}

	/**
	 * address from which the request originated
	 * @return the IP address from which this request was made
	 */
	public String getRemoteAddr() {
		return remoteHost.getHostAddress();
	}

	/** consume any unread data in the stream */
	void consumeData() {
		// Reads through the length- or chunk-bounded stream, so draining stops at the end of this
		// body rather than the end of the connection. Read errors end it silently.
		try {
			InputStream thestream = null;
			if(directis != null) {
				thestream = directis;
				}
			else {
				if(streamdin != null) {
					thestream = getInputStream();
				}
			}
			// read any unread data
			if(thestream != null) {
				byte[] buf = new byte[1024];
				int rc =1;
				while(rc > 0) {
					rc = thestream.read(buf);
					}	
			}
		}
		catch (IOException e) {
			return;
		}
	}

	/**
	 * Bodies of 1 to 2047 bytes are read at once. Larger or chunked bodies stay in the socket
	 * stream for getContent, getInputStream or consumeData. A negative length without chunking
	 * keeps that value and reads nothing. Chunked sets contentLen to -1, which getInputStream
	 * takes as the chunked marker.
	 */
	protected byte[] readInputContent(DataInputStream din, int clen) throws IOException {
		contentLen = clen;
		if (clen == 0) {
			return null;
			}
		// small content is read right away, larger or chunked content is streamed on demand
		if(clen > 0 && clen < 2048)
			return readContent(din, clen);
		else if(clen < 0) {
			String value = getHeader(convertKey("transfer-encoding"));
			if(value != null && value.equalsIgnoreCase("chunked")) {
				contentLen = -1;
				}
			else {
				Daemon.log.text(65536L, this.getClass().getName(), "Fine", "Request received without length or chunking, zero length content assumed", null);
				return null;
			}
		}
		streamdin = din; 
		return null;
	}

	public int getContentLength() {
		return contentLen;
	}

	public Throwable getContentException() {
		return savedException;
	}

	public byte[] getContent() {
		byte[] rc;
		try {
			rc = getStreamingContent();
			}
		catch (IOException e) {
			savedException = e;
			return null;
			}
		return rc;
	}

	public byte[] getStreamingContent() throws IllegalStateException, IOException {
		// The body can be taken once, as either bytes or a stream. Clearing streamdin makes later
		// calls return the stored bytes.
		if(directis != null)
			throw new IllegalStateException("Unable to retrieve byte[] since getInputStream called with streaming data");
		if(streamdin != null) {
			byte[] input;
			if(contentLen > 0)
				input = readContent(streamdin, contentLen); 
			else
				input = ChunkingInputStream.readChunked(streamdin);
			if(input != null) {
				content.setByteContent(input);
				if(debug) {
					writeInfo(new String(input));
					}
				}
			streamdin = null;
			}
		return super.getContent();
	}

	/**
	 * Retrieves the inputstream from the request
	 */
	public InputStream getInputStream() {
		InputStream rc = null;
		// if the direct input stream has already been created - return it here
		if(directis != null) {
			rc = directis;
			}
		else if(streamdin != null) {
			if(contentLen == -1) {
				directis = new ChunkingInputStream(streamdin);
				}
			else {
				directis = new LengthedInputStream(streamdin, contentLen) {
					public void close() {
						return;
						}
					};
				}
			streamdin = null;
			rc = directis;
			}
		else {
			// With no deferred body this falls back to an empty stream and never returns null.
			rc = super.getInputStream();
			if(rc == null)
				rc = new ByteArrayInputStream(new byte[0]);
		}

		return rc;
	}
}
