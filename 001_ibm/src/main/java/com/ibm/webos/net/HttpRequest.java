package com.ibm.webos.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * This class represents an incoming (or outgoing) HTTP request.
 */
public class HttpRequest extends HttpMsg 
{
    protected String method;
    protected String uri;
    protected InetAddress remoteHost;

    public String getMethod()
    {
        return method;
    }
    
    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getRequestURI()
    {
        return uri;
    }
    
    /**
     * Sets the request URI. If the URI starts with "http://", it is assumed to be
     * absolute. If it does not start with a slash ("/"), one will be prepended.
     */
    public void setURI(String uri)
    {
     	if (uri == null || uri.length() == 0)
        {
            this.uri = "/";
        }
        else if ((uri.charAt(0) == '/') || 
                (uri.regionMatches(true, 0, "http://", 0, 7)))  // absolute request can start with http://.
        {
            this.uri = uri;
        }
        else
        {
            this.uri = new StringBuffer("/").append(uri).toString();
        }
    }

    /**
     * method and uri must be set first, or this throws NullPointerException. The output looks like
     * "GET /a.html HTTP/1.0\r\n".
     */
    public void writeStartLine(OutputStream ostr) throws IOException
    {
    	ostr.write(method.getBytes());
    	ostr.write(blankByte);
    	ostr.write(uri.getBytes());
    	ostr.write(blankByte);
		ostr.write(protocol.getBytes());
    	ostr.write(lineFeedByte);
    }
}
