package com.ibm.webos.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * HttpRequest is a normal HTTP msg except that it implements in addition to
 * HttpMsg the HTTP info methods.
 */
public class HttpRequest extends HttpMsg {

    protected String method;
    protected String uri;
    protected InetAddress remoteHost;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestURI() {
        return uri;
    }

    public void setURI(String uri) {
        if ((uri == null) || (uri.length() == 0)) {
            this.uri = "/";
        } else if ((uri.charAt(0) == '/')
                || uri.regionMatches(true, 0, "http://", 0, 7)) {
            this.uri = uri;
        } else {
            this.uri = "/" + uri;
        }
    }

    // write the start line of the request
    public void writeStartLine(OutputStream os) throws IOException {
        // Writes "METHOD URI PROTOCOL\r\n"; method and URI must be set first.
        os.write(method.getBytes());
        os.write(blankByte);
        os.write(uri.getBytes());
        os.write(blankByte);
        os.write(protocol.getBytes());
        os.write(lineFeedByte);
    }
}
