/*
 * Sends an HTTP response either from buffered content through the parent class or by streaming
 * straight to the given OutputStream. getDirectOutputStream writes the status line and headers at
 * once and returns a wrapping stream for the body. From then on, startedOutput makes each setter
 * overridden here, and getOutputStream, throw. sendResponse later either finishes that stream or
 * falls back to the buffered send.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.net.HttpMsg;
import com.ibm.webos.util.DataInterface;

import java.io.IOException;
import java.io.OutputStream;

public class HttpStreamingResponse extends HttpServerResponse {

    private OutputStream os;
    private HttpServerOutputStream directos;
    protected boolean startedOutput = false;
    boolean autoChunking = false;

    public HttpStreamingResponse(OutputStream os) {
        this.os = os;
    }

    /**
     * Reports the buffered content size when it is non-zero, otherwise the count kept by the
     * direct stream; for example, nothing buffered and 512 bytes streamed gives 512.
     */
    public int getContentLen() {
        int ss = 0;
        if (content != null) {
            ss = content.size();
        }
        if (ss == 0 && directos != null) {
            ss = directos.cnt;
        }
        return ss;
    }

    /**
     * Repeated calls return the same stream, so the headers are written only once. Buffered
     * content of non-zero size blocks streaming, since both bodies cannot be sent.
     */
    public OutputStream getDirectOutputStream() throws IllegalStateException, IOException {
        if (directos != null) {
            return directos;
        }

        if (content != null && content.size() > 0) {
            throw new IllegalStateException("Content of length " + content.size()
                    + " has already been set, conflicting content cannot be resolved");
        }

        if (os == null) {
            throw new IllegalStateException("The OutputStream provided is null");
        }

        // Set before any write, so setters reject changes even if one of the writes below fails.
        startedOutput = true;
        sendStatusLine(os);
        writeHeaders(os);
        // The chunked header is added only when auto-chunking is on and the caller has not already
        // set a transfer-encoding header.
        if (autoChunking && !containsHeader(convertKey("transfer-encoding"))) {
            final String hdr = "transfer-encoding: chunked\r\n";
            if (HttpMsg.debug) {
                writeInfo(hdr);
            }
            os.write(hdr.getBytes());
        }

        writeDefaultHeaders(os);
        // This line feed ends the header block; body bytes follow through directos.
        os.write(HttpMsg.lineFeedByte);
        directos = new HttpServerOutputStream(os, autoChunking);

        return directos;
    }

    /**
     * Allowed only before streaming starts, because the chunking choice decides which headers get
     * written.
     */
    public void setAutoChunking(boolean val) throws IllegalStateException {
        checkState();
        autoChunking = val;
    }

    /**
     * Once streaming has started, the headers are already out, so only the direct stream is
     * finished. If a write failed before directos was created, nothing more is sent.
     */
    protected void sendResponse(OutputStream os) throws IOException {
        if (startedOutput) {
            if (directos == null) {
                return;
            }

            directos.finished();
        } else
            super.sendResponse(os);
    }

    /**
     * Guard used by each setter below, so no header, status or content change is taken after the
     * headers are written.
     */
    protected void checkState() throws IllegalStateException {
        if (startedOutput) {
            throw new IllegalStateException(
                    "Unable to update header information because streaming output data has started");
        }
    }
    
    public void setHeader(String name, String value) throws IllegalStateException {
    	checkState();
        super.setHeader(name, value);

    }
    
    /**
     * Sets the status code on the response
     */
    public void setStatus(int sc) throws IllegalStateException {
    	checkState();
        super.setStatus(sc);
    }

    /**
     * Sets the status and status message
     */
    public void setStatus(int sc, String sm) throws IllegalStateException {
    	checkState();
        super.setStatus(sc,sm);
    }
    
    /**
    * Gets the OutputStream of the response
    * 
    * @return a stream buffering the response content
    */
    public OutputStream getOutputStream() throws IllegalStateException {
    	checkState();
    	return super.getOutputStream();
    }

    /**
     * Convenience function to set the size of the content
     * 
     * @param len
     *            new length of the content
     */
    public void setContentLength(int len) throws IllegalStateException {
        checkState();
        super.setContentLength(len);
    }

    public void setContentType(String type) throws IllegalStateException {
        checkState();
        super.setContentType(type);
    }

    public void setContent(DataInterface c) throws IllegalStateException {
        checkState();
        super.setContent(c);
    }

    
    public void setContent(byte[] c) throws IllegalStateException {
        checkState();
        super.setContent(c);
    }


}
