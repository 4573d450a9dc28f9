/*
 * Holds a response's status code and reason text, writes them as the start line, and parses them
 * back from a stream. receiveResponse reads the status line, splits it into protocol, numeric
 * status and message, and then calls readPayload on the same buffered stream to read the headers
 * and body.
 */
package com.ibm.webos.net;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpResponse extends HttpMsg {
    protected int statusCode;
    protected String statusMsg;

    /**
     * <b>Get HTTP Status Code</b>
     * Returns the status code associated with this response.
     */
    public int getStatus() {
        return statusCode;
    }

    // get the message code
    public String getStatusMessage() {
        return statusMsg;
    }

    public void setStatus(int sc) {
        statusCode = sc;
    }

    public void setStatusMessage(String msg) {
        statusMsg = msg;
    }

    public void setStatus(int sc, String msg) {
        statusCode = sc;
        statusMsg = msg;
    }

    // write the start line of the response
    public void writeStartLine(OutputStream os) throws IOException {
        os.write(getStatusLine().getBytes());
    }

    /**
     * The message is optional. For example, protocol "HTTP/1.0", status 404 and a null message
     * give "HTTP/1.0 404 \r\n", which keeps the trailing space.
     */
    public String getStatusLine() {
        StringBuffer buf = new StringBuffer(100);
        buf.append(protocol);
        buf.append(' ');
        buf.append(statusCode);
        buf.append(' ');
        if (statusMsg != null) {
            buf.append(statusMsg);
        }
        buf.append("\r\n");
        return buf.toString();
    }

    public void receiveResponse(InputStream in) throws IOException {
        // receives all messages, including headers
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        String head = readLine(din);
        if (head.length() == 0) {
            throw new IOException("Empty HTTP Head data received");
        }
        if (debug) {
            writeInfo(head + "\r\n");
        }
        // The line must contain a space, because a missing one makes indexOf return -1 and
        // substring throw.
        int space = head.indexOf(' ');
        protocol = head.substring(0, space);
        int index;
        // Scans digits after the first space. For "HTTP/1.1 200 OK", index stops at 12, so the
        // status parsed is 200.
        for (index = space + 1; index < head.length()
                && Character.isDigit(head.charAt(index)); index++) {
        }
        // No digits leaves an empty string, and the caught exception leaves statusCode at its
        // earlier value.
        try {
            statusCode = Integer.parseInt(head.substring(space + 1, index));
        } catch (NumberFormatException ex) {
        }
        // Skips one separating space, so "HTTP/1.1 200 OK" yields the message "OK". A line ending
        // after the code yields "".
        if (index < head.length()) {
            if (head.charAt(index) == ' ') {
                index++;
            }
            statusMsg = head.substring(index, head.length());
        } else {
            statusMsg = "";
        }

        // Reuses din so that bytes already buffered past the status line are still read as
        // headers.
        readPayload(din);
    }
}
