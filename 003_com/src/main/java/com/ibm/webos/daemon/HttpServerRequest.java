package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpDaemonRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/** Class that represents a Http server request
 */

public class HttpServerRequest implements HttpDaemonRequest
{
	String 
		method,
		uri,
		path = "",
		qstring = null,
		servletPath,
		protocol = "";
	int contentLen;
	byte[] content;
	InetAddress remoteHost;
	HashMap headers = new HashMap(10);  

	/*
	 Read the request from a socket input stream.

	 @param socket The socket to read from
	 @param buffInput The buffered input stream
	 @exception IOException Thrown when there is an I/O problem 
	 */
	public HttpServerRequest(Socket socket, BufferedInputStream buffInput) throws IOException
	{
		remoteHost = socket.getInetAddress();
		int p;
		String line;
		String key, value;

		// Read from the stream until a full header is loaded.
		line = readLine(buffInput);
		if (line == null) throw new IOException("Unable to read first line of request");
		// set request method, uri and protocol.
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() < 2)
			throw new IOException("Invalid Http header found '"+line+"'");
		method = st.nextToken();
		uri = st.nextToken();
		if (st.countTokens() >= 1)
			protocol = st.nextToken();
		contentLen = 0;
		content = null;

		// parse the remaining header
		while(!(line=readLine(buffInput)).equals("\r") && line.length() != 0)
		{
			// separate the lines into name and content by their :
			p = line.indexOf(':');
            if (p == -1)
				throw new IOException("Invalid Http header found '"+line+"'");

			key = line.substring(0, p).trim();
			value = line.substring(p+1).trim();

			processHeader(key, value);
		}

		if (contentLen < 0)
			throw new IOException("Invalid Content-Length " + contentLen);

		// read the content
		if (contentLen > 0)
		{
			content = readContent(contentLen, buffInput);
		}

		try
		{
			uri = URLDecoder.decode(uri);
		} catch (Exception e)
		{
		}
		servletPath = uri;
	}

	public final String readLine(BufferedInputStream buffInput) throws IOException
	{
		StringBuffer buff = new StringBuffer();
		char ch;

		int x;
		while (true)
		{
			x = buffInput.read();
			if (x == -1)
			  throw new IOException("End of Stream Reached");			  
			ch = (char) x;
			if (ch == '\n')
				break;
			buff.append(ch);
		}
		return buff.toString();
	}
	private byte[] readContent(int len, BufferedInputStream buffInput) throws IOException
	{
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0)
		{
			int read = buffInput.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read == -1)
				throw new IOException("End of Stream Reached");
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	private final void readFully(byte[] b, BufferedInputStream buffInput) throws IOException
	{
		int current = 0;
		do
		{
			if (current < b.length)
			{
				int read = buffInput.read(b, current, b.length-current);
				if (read == -1)
					throw new IOException("End of Stream Reached");
				current += read;
			}
			else
				return;			
		} while(true);
	}

	void processHeader(String key, String value)
	{
		String upperKey = key.toUpperCase();
		headers.put(upperKey, value);
		if (upperKey.equals("CONTENT-LENGTH"))
			contentLen = Integer.parseInt(value);
	}

	/**
	 Return the method for this request
	
	 @return string containing the method for this request
	 */
	public String getMethod() { return method; }
	/**
	 Return the URI for this request
	
	 @return string containing the URI for this request
	 */
	public String getRequestURI() { return uri; }
	/**
	 Return the protocol used in this request
	
	 @return string containing the protocol for this request
	 */
	public String getProtocol() { return protocol; }
	/**
	 Return the value of a given header for this request
	
	 @param name Name of the header to get the value for
	 @return the header value
	 */
	public String getHeader(String name) { return (String) headers.get(name.toUpperCase()); }
	public Iterator getHeaderNames() { return headers.keySet().iterator(); }
	/**
	 Return the length of the content sent with this reaquest
	
	 @return integer containing the content length
	 */
	public int getContentLength()
	{
		return contentLen;
	}
	/**
	 Get the content sent with this request
	
	 @return byte array containing the requests' content
	 */
	public byte[] getContent()
	{
		return content;
	}
	/**
	 Get the content sent with this request as an input stream
	
	 @return InputStream containing the requests' content
	 */
	public InputStream getInputStream()
	{
		if (content == null)
			return null;
		else
			return new ByteArrayInputStream(content);
	}
	/**
	 Set the query string (the part of the URI after '?') for this request
	*/
	public void setQueryString(String qstring) { this.qstring = qstring; }
	/**
	 Return the query string for this request, or null when it has none
	*/
	public String getQueryString() { return qstring; }
	/**
	 Set the pathInfo for this request
	
	 @param path The pathInfo for this request
	 */
	public void setPath(String path) { this.path = path; }
	/**
	 Return the pathInfo for this request
	
	 @return string containing the pathInfo for this request
	 */
	public String getPathInfo() { return path; }
	/**
	 Set the servlet's path to which this request was routed
	*/

	public void setServletPath(String servletPath) { this.servletPath = servletPath; }
	/**
	 Return the servlet's path to which this request was routed
	
	 @return string containing the servlet's path
	 */
	public String getServletPath() { return servletPath; }
	/**
	 Return the content type for this request
	
	 @return string containing the content type for this request
	 */
	public String getContentType() { return getHeader("content-type"); }
	/**
	 Return the hostname of the remote client that sent this request
	
	 @return string containing the remote hosts' hostname
	 */
	public String getRemoteHost() { return remoteHost.getHostName(); }
	/**
	 Return the IP address of the remote client that sent this request
	
	 @return string containing the remote hosts' IP address
	 */
	public String getRemoteAddr() { return remoteHost.getHostAddress(); }
	
}
