/*
 * Sends a response either buffered or streamed. When nothing is streamed, content set through the
 * setters is written in full by the inherited sendResponse. getDirectOutputStream instead writes
 * the status line and headers at once, sets startedOutput, and hands out a stream for the body.
 * After that point every status, header and content setter fails through checkState, and
 * sendResponse only finishes the direct stream.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.util.DataInterface;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HttpResponse object
 */
public class HttpStreamingResponse extends HttpServerResponse {
	private OutputStream os;
	private HttpServerOutputStream directos;
	protected boolean startedOutput = false;
	boolean autoChunking = false;

	public HttpStreamingResponse(OutputStream os) {
		this.os = os;
		}

	/**
	 * Prefers the buffered content size. If that is zero and a direct stream exists, it falls back
	 * to the stream's cnt field.
	 */
	public int getContentLen() {
		int ss = 0;
		if (content != null)
			ss = content.size();
		if (ss == 0 && directos != null)
			ss = directos.cnt;
		return ss;
	}

	/**
	 * get an Output stream for direct output of data
	 */
	public OutputStream getDirectOutputStream()
			throws IllegalStateException, IOException {
		// Repeated calls return the same stream, so the status line and headers are written only
		// once.
		if (directos != null)
			return directos;
		// Buffered content and streamed output cannot be mixed. Already-set content makes
		// streaming fail rather than being dropped.
		if (content.size() > 0)
			throw new IllegalStateException(
					(new StringBuffer("Content of length ")).append(content
							.size())
							.append(
									" has already been set, conflicting content cannot be resolved")
							.toString());
		if (os == null)
			throw new IllegalStateException(
					"The OutputStream provided is null");
		startedOutput = true;
		sendStatusLine(os);
		writeHeaders(os);
		// The chunked header is added only if setAutoChunking(true) ran before this call. Once
		// startedOutput is set, checkState rejects setAutoChunking.
		if (autoChunking && !containsHeader(convertKey("transfer-encoding"))) {
			String hdr = "transfer-encoding: chunked\r\n";
			if (debug)
				writeInfo(hdr);
			os.write(hdr.getBytes());
			}

		os.write(lineFeedByte);
		directos = new HttpServerOutputStream(os, autoChunking);
		return directos;
	}

	/**
	 * Sets the auto chunking option
	 */
	public void setAutoChunking(boolean val) throws IllegalStateException {
		checkState();
		autoChunking = val;
	}

	/**
	 * send the response to the outputStream
	 */
	protected void sendResponse(OutputStream os) throws IOException {
		// If header writing threw after startedOutput was set, directos stays null and nothing
		// more is written.
		if (startedOutput) {
			if (directos == null)
				return;
			else
				directos.finished();
		} else {
			super.sendResponse(os);
			}
		}

	protected void checkState() throws IllegalStateException {
		if (startedOutput)
			throw new IllegalStateException(
					"Unable to update header information because streaming output data has started");
	}

	public void setHeader(String name, String value)
			throws IllegalStateException {
		checkState();
		super.setHeader(name, value);
	}

	public void setStatus(int sc) throws IllegalStateException {
		checkState();
		super.setStatus(sc);
	}

	public void setStatus(int sc, String sm) throws IllegalStateException {
		checkState();
		super.setStatus(sc, sm);
	}

	public OutputStream getOutputStream() throws IllegalStateException {
		checkState();
		return super.getOutputStream();
	}

	public void setContentLength(int len) throws IllegalStateException {
		checkState();
		super.setContentLength(len);
	}

	public void setContentType(String type) throws IllegalStateException {
		checkState();
		super.setContentType(type);
	}

	/**
	 * setContent
	 */
	public void setContent(DataInterface c) throws IllegalStateException {
		checkState();
		super.setContent(c);
	}

	public void setContent(byte[] c) throws IllegalStateException {
		checkState();
		super.setContent(c);
	}

}
