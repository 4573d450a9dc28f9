package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.net.HttpResponse;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.WrapByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * HttpResponse object
 */
public abstract class HttpServerResponse extends HttpResponse implements
		HttpDaemonResponse {

	/**
	 * socket timeout for the next request on the connection
	 */
	int nextTimeout;

	/**
	 * Constructor
	 */
	public HttpServerResponse() {
		// nextTimeout 0 closes the connection after this response unless the servicer sets a
		// positive timeout, in milliseconds.
		super();
		this.statusCode = 200;
		this.statusMsg = "";
		nextTimeout = 0;
	}

	/**
	 * get an Output stream for direct output of data
	 */
	public abstract OutputStream getDirectOutputStream()
			throws IllegalStateException, IOException;

	/**
	 * Sets the auto chunking option
	 */
	public abstract void setAutoChunking(boolean val)
			throws IllegalStateException;

	public abstract int getContentLen();

	public void writeInfo(String msg) {
		Daemon.log.text(1L, this.getClass().getName(), "info", msg,
				null);
	}

	/**
	 * setContent
	 */
	public void setContent(byte[] c) {
		content.setByteContent(c);
	}

	public void setContent(DataInterface c) {
		content.setContent(c);
	}

	/**
	 * Each call installs a fresh buffer as the content, replacing anything set earlier.
	 */
	public OutputStream getOutputStream() {
		WrapByteArrayOutputStream rc = new WrapByteArrayOutputStream();
		content.setContent(rc.getByteArray());
		return rc;

	}

	/**
	 * Settable once per response; a second call throws.
	 */
	public void setContentType(String type) {
		if (containsHeader("content-type"))
			throw new IllegalStateException(
					"content type has already been specified");
		setHeader("content-type", type);
	}

	public void setContentLength(int len) {
		if (containsHeader("content-length"))
			throw new IllegalStateException(
					"content length has already been specified");
		setHeader("content-length", String.valueOf(len));
	}

	/**
	 * socket timeout for the next request
	 */
	public int getNextTimeout() {
		return nextTimeout;
	}

	/**
	 * socket timeout for the next request
	 */
	public void setNextTimeout(int t) {
		nextTimeout = t;
	}

	/**
	 * send the response to the socket
	 */
	protected void sendResponse(Socket sock) throws IOException {

		OutputStream os = sock.getOutputStream();
		sendResponse(os);
	}

	/**
	 * Send the response to the outputStream
	 */
	protected void sendResponse(OutputStream os) throws IOException {
		// HTTP requires this order: status line, headers, blank line, body.
		sendStatusLine(os);
		writeHeaders(os);
		writeDefaultHeaders(os);
		os.write(lineFeedByte);
		content.toOutputStream(os);
		os.flush();
	}

	protected void sendStatusLine(OutputStream os) throws IOException {

		os.write(protocol.getBytes());
		String s = (new StringBuffer(" ")).append(statusCode).append(" ")
				.toString();
		os.write(s.getBytes());
		os.write(statusMsg.getBytes());
		os.write(lineFeedByte);
	}

	/** if there are default headers we should write here */
	protected void writeDefaultHeaders(OutputStream os) throws IOException {

		// Content-length is added from the buffered body when none was set, so a keep-alive client
		// can tell where the body ends.
		if (!containsHeader(convertKey("content-length"))) {
			String s = (new StringBuffer("Content-length: ")).append(
					content.size()).toString();
			os.write(s.getBytes());
			os.write(lineFeedByte);
		}
	}

}
