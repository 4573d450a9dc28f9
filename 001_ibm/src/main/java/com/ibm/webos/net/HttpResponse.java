/*
 * Holds a response's status code and message, writes them as the status line, and parses an
 * incoming response. receiveResponse reads the first line, splits it into protocol, numeric status
 * and message, then hands the headers and content to the inherited readPayload using the same
 * buffered stream.
 */
package com.ibm.webos.net;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents an incoming (or outgoing) HTTP response.
 */
public class HttpResponse extends HttpMsg 
{
    protected int statusCode;
    protected String statusMsg;

    public int getStatus()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMsg;
    }
    
    public void setStatus(int status)
    {
    	statusCode = status;
    }

    public void setStatusMessage(String msg)
    {
    	statusMsg = msg;
    }

    public void setStatus(int status, String msg)
    {
    	statusCode = status;
    	statusMsg = msg;
    }

    public void writeStartLine(OutputStream ostr) throws IOException
    {
    	ostr.write(getStatusLine().getBytes());
    }

	public String getStatusLine()
	{
		// preload with enough space for the start line.
		StringBuffer buf = new StringBuffer(100); 
		// Null messages are left out but the trailing space stays, so status 404 with no message
		// gives "HTTP/1.0 404 \r\n".
		buf.append(protocol).append(' ').append(statusCode).append(' ');
		if (statusMsg != null)
            buf.append(statusMsg);
        buf.append("\r\n");
		return buf.toString();
	}

	/**
	 * Reads a response from the given input stream.
	 */
	public void receiveResponse(InputStream in) throws IOException
	{
        // The buffered stream lets the line reader mark and reset while it peeks past a line
        // ending.
        DataInputStream istr = new DataInputStream(new BufferedInputStream(in));
        String headLine = readLine(istr);
		
        if (headLine.length() == 0)
        {
            throw new IOException("Empty HTTP Head data received");
        }
        if (debug) writeInfo(new StringBuffer(headLine).append("\r\n").toString());
	
        // parse out major pieces of header. Treat status code as optional.
        int endPos = headLine.indexOf(' ');
	    protocol = headLine.substring(0, endPos);
	    int startPos = endPos + 1;
	    endPos = startPos;
   	    int max = headLine.length();
   	    // Only a leading run of digits counts as the status, so "HTTP/1.1 200 OK" gives protocol
   	    // "HTTP/1.1", status 200 and message "OK".
   	    while ((endPos < max) && Character.isDigit(headLine.charAt(endPos))) 
   	    {
   	        endPos++;
   	    }
   	    try
   	    {
	        statusCode = Integer.parseInt(headLine.substring(startPos, endPos));
   	        startPos = endPos;
   	    }
   	    catch(NumberFormatException nfe)
   	    {
   	        // With no digits, parsing the empty string fails, statusCode keeps its prior value,
   	        // and the message starts right after the protocol.
   	        startPos = endPos;
   	    }
   	    
        if (startPos < headLine.length())
        {
            // Exactly one separating space is skipped, so any further spaces stay in the message.
            if (headLine.charAt(startPos) == ' ')
                startPos++;
            statusMsg = headLine.substring(startPos, headLine.length());
        }
        else
        {
            statusMsg = "";
        }

        // get the rest of the response
        readPayload(istr);
	}
}
