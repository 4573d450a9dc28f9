/*
 * Builds one HTTP request (a target host and port, a request line, a table of headers and an
 * optional body), writes it to a socket and hands the socket's input stream to HttpClientResponse.
 * Callers set the target, URI, headers and content, then call a sendRequest overload. The
 * overloads that take no socket end in sendRequest(), which opens the socket and passes it to
 * sendRequest(Socket) for the writing. The socket is closed only after the response object exists,
 * and by then its constructor has already read the whole reply.
 */
package com.ibm.webos.net;

import com.ibm.webos.util.DataInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpClientRequest {

/////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////

    public static boolean debug=false;

    // begin connection target
    protected String host = null;
    /**
     * When set, ihost is used to open the socket in place of host, but host, if also set, still
     * supplies the HOST header.
     */
    protected InetAddress ihost = null;
    protected int port = 80;
    // end connection target

    // begin http request line
    protected String method = "GET";
    protected String uri = "/";
    protected String protocol = "HTTP/1.0";
    // end http request line

    // MUST initialize start, len, and content
    protected int contentStart = 0;
    /**
     * contentStart and contentLen pick the slice of content that is sent. A positive contentLen
     * with content null means the body comes from tostream instead.
     */
    protected int contentLen = 0;
    protected byte content[];
    protected DataInterface tostream;

    // if a CONTENT-LENGTH header of 0 was set, it is sent
    // even when there is no content
    protected int contentLenHead = Integer.MIN_VALUE;

    // when set, no HOST header is sent
    protected String hostHead = null;

    /**
     * Holds all other headers under upper-cased names, so setting a name twice in any case keeps
     * only the last value. HOST and CONTENT-LENGTH are never stored here.
     */
    protected Hashtable headers = new Hashtable(10);

/////////////////////////////////////////////
// Ctors
/////////////////////////////////////////////

    public HttpClientRequest() {
        // Every request starts with an ACCEPT header of '*', which a later setHeader call can
        // replace.
        setHeader("accept", "*");
    }

    public HttpClientRequest(String h) {
        this();
        setHost(h);
    }

    public HttpClientRequest(String h, int p) {
        this();
        setHost(h);
        setPort(p);
    }

    public HttpClientRequest(InetAddress h, int p) {
        this();
        setHost(h);
        setPort(p);
    }

    /**
     * A URL without an explicit port reports -1, so the port stays at 80. The file part, query
     * included, becomes the URI.
     */
    public HttpClientRequest(URL u) {
        this();
        int p = u.getPort();
        if (p != -1) {
            setPort(p);
        }
        setHost(u.getHost());
        setURI(u.getFile());
    }

    public void setHost(String aHost) {
        host=aHost;
    }

    public void setHost(InetAddress anIHost) {
        ihost=anIHost;
    }

    public void setPort(int aPort) {
        port=aPort;
    }

    public void setMethod(String meth) {
        method=meth;
    }

/////////////////////////////////////////////
// Public methods
/////////////////////////////////////////////

    public void setURI(String anURI) {
        if (anURI == null || anURI.length() == 0) {
            uri = "/";
            return;
        }

        char header = anURI.charAt(0);
        if (header == '/') {
            uri=anURI;
            return;
        }
        if (anURI.regionMatches(true, 0, "http://", 0, 7)) {
            uri=anURI;
            return;
        }
        uri="/"+anURI;
    }

    public void setProtocol(String aProtocol) {
        protocol=aProtocol;
    }

    // returns true if ok
    public boolean setHeader(String fieldName, String fieldValue) {
        // A CONTENT-LENGTH value must parse as an int; otherwise the call returns false and
        // changes nothing. A HOST value only turns off the HOST header that sendRequest(Socket)
        // builds, and the value itself is not written out.
        String ucasehead = fieldName.toUpperCase();
        if(ucasehead.equals("CONTENT-LENGTH")) {
            try {
                contentLenHead = Integer.parseInt(fieldValue);
            } catch(NumberFormatException e) {
                return false;
            }
        } else if(ucasehead.equals("HOST")) {
            hostHead = fieldValue;
        } else {
            headers.put(ucasehead, fieldValue);
        }
        return true;
    }

    public String getValue(String fieldName) {
        // Lookup is by upper-cased name, so case does not matter. HOST and CONTENT-LENGTH give
        // null here because setHeader keeps them outside the table.
        return (String)headers.get(fieldName.toUpperCase());
    }

    public void setContent(byte[] anArrayOfBytes) {
        setContent(anArrayOfBytes, 0, anArrayOfBytes.length);
    }

    public void setContent(String aString) {
        setContent(aString.getBytes());
    }

    public void appendContent(String aString) {
        byte[] bytes = aString.getBytes();
        appendContent(bytes, 0, bytes.length);
    }

    public void setContent(byte[] anArrayOfBytes, int aStart, int aLength) {
        // Copies the slice into a fresh array that starts at index 0, so later changes to the
        // caller's array do not reach the body.
        contentStart = 0;
        contentLen = aLength;
        content = new byte[aLength];
        System.arraycopy(anArrayOfBytes, aStart,
            content, 0, aLength);
    }

    public void appendContent(byte[] anArrayOfBytes, int aStart, int aLength) {
        // The new array holds the current slice followed by the new bytes: 3 existing bytes plus 2
        // appended give a 5-byte body starting at 0.
        int newLen = contentLen + aLength;
        byte[] arr = new byte[newLen];
        if (contentLen > 0) {
            System.arraycopy(content, contentStart, arr, 0, contentLen);
        }
        System.arraycopy(anArrayOfBytes, aStart,
                         arr, contentLen, aLength);
        content = arr;
        contentStart = 0;
        contentLen = newLen;
    }

    public void setContent(DataInterface d) {
        // Setting content to null is what makes sendRequest(Socket) stream the body from d. The
        // size that d reports becomes the CONTENT-LENGTH.
        contentLen=d.size();
        content = null;        
        tostream=d;

    }

/////////////////////////////////////////////
// sendRequest methods
/////////////////////////////////////////////

    public HttpClientResponse sendRequest(String aURI) throws UnknownHostException, IOException {
        setURI(aURI);
        return sendRequest();
    }

    public HttpClientResponse sendRequest(String aURI, byte[] aBytes) throws UnknownHostException, IOException {
        setURI(aURI);
        return sendRequest(aBytes);
    }

    public HttpClientResponse sendRequest(String aURI, DataInterface aStream) throws UnknownHostException, IOException {
        setURI(aURI);
        setContent(aStream);
        return sendRequest();
    }

    public HttpClientResponse sendRequest(byte[] aBytes) throws UnknownHostException, IOException {
        return sendRequest(aBytes, 0, aBytes.length);
    }

    public HttpClientResponse sendRequest(byte[] aBytes, int aStart, int aLength) throws UnknownHostException, IOException {
        // Unlike setContent, this keeps a reference to the caller's array instead of copying it,
        // so the array must stay unchanged until the request is written.
        contentStart=aStart;
        contentLen=aLength;
        content=aBytes;
        return sendRequest();
    }

    public HttpClientResponse sendRequest() throws UnknownHostException, IOException {
        // Check what the host is like
        Socket requestSocket;
        // An InetAddress target takes priority over a host name. With neither set, no socket is
        // opened.
        if (ihost == null) {
            if (host == null) {
                throw new UnknownHostException("No host specified");
            }
            requestSocket = new Socket(host, port);
        } else
            requestSocket = new Socket(ihost, port);
        try {
            return sendRequest(requestSocket);
        } finally {
            // The HttpClientResponse constructor has already read the entire reply, so closing
            // here leaves the returned response complete.
            requestSocket.close();
        }
    }


/////////////////////////////////////////////
// The work method ...
/////////////////////////////////////////////

    public HttpClientResponse sendRequest(Socket requestSocket) throws IOException {
        String line = null;
        // writeBytes sends only the low byte of each char in the request line and headers.
        DataOutputStream outgoing = new DataOutputStream(requestSocket.getOutputStream());

        // Send the standard request line
        line = method + " " + uri + " " + protocol + "\r\n";
        if (debug)
            System.out.println(line);
        outgoing.writeBytes(line);

        // Send all the headers stored
        for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
            // Headers go out in Hashtable enumeration order, not in the order they were set.
            String head = (String) e.nextElement();
            line = (head + ": " + (String) headers.get(head) + "\r\n");
            if (debug)
                System.out.println(line);
            outgoing.writeBytes(line);
        }

        // put output to connection, but only if hostHead was not set
        if (hostHead == null) {
            String hostHeadHere = host;
            if (hostHeadHere == null)
                hostHeadHere = ihost.getHostName();
            line = "HOST: " + hostHeadHere + "\r\n";
            if (debug)
                System.out.println(line);
            outgoing.writeBytes(line);
        }

        // put out content-length but only if specified
        if (contentLen > 0) {
            // A positive content length always wins. A CONTENT-LENGTH set through setHeader is
            // written only when it is 0 and there is no content; a nonzero value set there is not
            // sent.
            line = ("CONTENT-LENGTH: " + contentLen + "\r\n");
            if (debug)
                System.out.println(line);
            outgoing.writeBytes(line);
        } else if (contentLenHead == 0) {
                line = "CONTENT-LENGTH: 0\r\n";
                if (debug)
                    System.out.println(line);
                outgoing.writeBytes(line);
        }

        // A blank line ends the header block
        line = "\r\n";
        if (debug)
            System.out.println(line);
        outgoing.writeBytes(line);

        // Now we just send the content.  Note that the field
        // is an array of bytes, so getBytes is *not* necessary
        // if it was originally a String.
        if (contentLen > 0) {
            // content is null only after setContent(DataInterface), in which case the body is
            // streamed from tostream. Otherwise the stored slice is written as raw bytes.
            if (content == null) {
                tostream.toOutputStream(outgoing);
            } else {
                // should be using content type here
                String s = new String(content, contentStart, contentLen);
                if (debug)
                    System.out.println(s);
                outgoing.write(content, contentStart, contentLen);
            }
        }

        return new HttpClientResponse(requestSocket.getInputStream());
    }
}
