package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.util.ByteDataInterface;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.WrapByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Class that represents a Http server response
 */

public class HttpServerResponse implements HttpDaemonResponse
{
	int statusCode;
	String statusMessage = "";
	DataInterface content;
	HashMap headers = new HashMap ();
	int nextTimeout = 0;

	/**
	 Constuctor for the HttpServerResponse object
	 */
	public HttpServerResponse()
	{
		// initially return a default "200 OK" response with no content
		statusCode = 200;
		content = null;
	}

	/**
	 Sets the return status value for this response

	 @param code The status code to use
	 */
	public void setStatus(int code)
	{
		statusCode = code;
	}
	/**
	 Sets the return status value for this response

	 @param code The status code to use
	 @param message The status message to use
	 */
	public void setStatus(int code, String message)
	{
		statusCode = code;
		statusMessage = message;
	}
	/**
	 Gets the return status value for this response

	 @return integer containing status code for this response
	 */
	public int getStatus()
	{
		return statusCode;
	}
	/**
	 Sets the responses' content

	 @param b Byte array to return as the response content
	 */
	public void setContent(byte[] b)
	{
		checkContent();
		content = new ByteDataInterface(b);
	}

	/**
	 Sets the responses' content to a DataInterface object

	 @param dif The DataInterface to return as the response content
	 */
	public void setContent(DataInterface dif)
	{
		checkContent();
		content = dif;
	}

	public OutputStream getOutputStream()
	{
		checkContent();
		WrapByteArrayOutputStream bout = new WrapByteArrayOutputStream();
		content = bout.getByteArray();
		return bout;

	}

	/**
	 The whole response is sent once the handler returns, so the direct
	 stream is the buffered content stream.
	*/
	public OutputStream getDirectOutputStream()
	{
		return getOutputStream();
	}

	private void checkContent()
	{
		if (content != null)
			throw new IllegalStateException("Response content has already been provided");
	}

	/**
	 Sets the content type header for this response.
	 Must be called before writing the response.
	
	 @param type The content type to set in the header
	 */
	public void setContentType(String type)
	{
		if (containsHeader("content-type"))
			throw new IllegalStateException("content type has already been specified");

		setHeader("content-type", type);
	}

	/**

	 Gets the state of the named header.

	 @param name The name of the header to check
	 */
	public boolean containsHeader(String name)
	{
		if (headers.containsKey(name.toLowerCase()))
			return true;
		else
			return false;
	}

	/**
	 Sets the value of the named header.  Must be called before
	 writing the response.
	
	 @param name The the header to set value for
	 @param value The value to set in the header
	 */
	public void setHeader(String name, String value)
	{		
		headers.put(name.toLowerCase(), value);
	}

	public void setContentLength(int len)
	{
		if (containsHeader("content-length"))
			throw new IllegalStateException("content length has already been specified");

		setHeader("content-length", String.valueOf(len));
	}
	int getNextTimeout()
	{
		return nextTimeout;
	}

	public void setNextTimeout(int nextTimeout)
	{
		this.nextTimeout = nextTimeout;
	}
	
	/**
	 This function Send the HttpResponse.
	 */
	protected void sendResponse(Socket sock) throws IOException
	{
		OutputStream oStream = sock.getOutputStream();
		
		oStream.write(("HTTP/1.0 "+statusCode+" "+statusMessage+"\r\n").getBytes());
		
		Iterator iter = headers.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key,value;
			key = (String) entry.getKey();
			value = (String) entry.getValue();
			oStream.write((key+": "+value+"\r\n").getBytes());
		}
		
		if (!containsHeader("content-length"))
		{			
			String Msg;
			if (content != null)
				Msg = "Content-length: "+content.size()+"\r\n";
			else
				Msg = "Content-length: 0\r\n";
			
			oStream.write(Msg.getBytes());
		}
		
		oStream.write('\r');
		oStream.write('\n');
		if (content != null)
			content.toOutputStream(oStream);

		oStream.flush();
	}
}
