package com.ibm.webos.net;

import com.ibm.webos.daemon.Daemon;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The HttpMsg is an abstraction of a HTTP message (request or response).
 * It contains a start line, a series of headers and a content.
 * Use the MsgContent class to get a representation of the HTTP message
 * content.
 */
public class HttpMsg implements Serializable
{
    public static boolean debug = false;
    protected static final int bufsize = 2048;
    public static final byte[] blankByte = " ".getBytes();
    public static final byte[] lineFeedByte = "\r\n".getBytes();

    protected String protocol = "HTTP/1.0";
    public MsgContent content = new MsgContent();
    /**
     * Keys are always the lowercased header name from convertKey, and each value is an ArrayList
     * of String values. setHeader creates every list with one value, so getHeader can safely take
     * element 0.
     */
    private HashMap headers = new HashMap(10); // ArrayLists of strings

    public String getProtocol()
    {
    	return protocol;
    }
    
    public void setProtocol(String p)
    {
    	protocol = p;
    }
    
    /**
     * Returns the number of content bytes in the message.
     */
    public int getContentLength()
    {
        return content.size();
    }

    /**
     * Returns the message's content.
     */
    public byte[] getContent()
    {
        return content.getByteBuffer();
    }

    /**
     * Returns an input stream to get the content.
     */
    public InputStream getInputStream()
    {
        return content.getByteInputStream();
    }    
    
    /** 
     * Returns an input stream to get the content. If an encoding such as gzip
     * was used, then the input stream returned here will unwrap it and the application
     * gets the decoded stream.
     */
    public InputStream getDecodedInputStream() throws UnsupportedEncodingException, IOException
    {
        // This is null when the content is held as characters or a stream rather than a byte
        // array, so those forms are never decoded.
        InputStream stream = getInputStream();
        
        // no byte content available
        if (stream == null)
            return null;
        
        String encoding = getHeader("content-encoding");
        // The whole header value must match, ignoring case. A list such as "gzip, identity" is
        // rejected as unsupported.
        if (encoding == null)
	        return stream;
	        
        // First check for gzip encoding (x-gzip is accepted as well).
        if (encoding.equalsIgnoreCase("gzip") ||
            encoding.equalsIgnoreCase("x-gzip"))
        {
	        // The GZIPInputStream constructor reads the gzip header at once, so content that is
	        // not gzip fails here with an IOException.
	        return new GZIPInputStream(stream);
        }
        
        // Did not match a supported encoding.
        throw new UnsupportedEncodingException(new StringBuffer()
            .append("Specified encoding '").append(encoding)
            .append("' not supported").toString());
    }

    /**
     * Retrieves a header by name. If more than one header with that name exists, the first
     * is returned.
     */
    public String getHeader(String hdrName)
    {
        ArrayList headerValues = (ArrayList)headers.get(convertKey(hdrName));
        if (headerValues == null)
            return null;
        return (String)headerValues.get(0);
    }
    
    public String getValue(String hdrName)
    {
	return getHeader(hdrName);
    }

    /**
     * Retrieves an iterator of header values for a given header name.
     */
    public Iterator getHeaders(String hdrName)
    {
        ArrayList headerValues = (ArrayList)headers.get(convertKey(hdrName));
        if (headerValues == null)
            return null;
        return headerValues.iterator();
    }
    
    /**
     * Retrieves the list of header values for a given header name.
     */
    public List getHeaderList(String hdrName)
    {
        // This returns the stored list itself, so changes made through it change the message's
        // headers.
        return (List)headers.get(convertKey(hdrName));
    }

    /**
     * Retrieves an iterator of all header names
     */
    public Iterator getHeaderNames()
    {
        return headers.keySet().iterator();
    }

    /**
     * Retrieves an enumeration of all header names
     */
    public Enumeration getHeaders()
    {
        return new IteratorToEnumeration(getHeaderNames());
    }
    
    /**
     * Retrieves a header by name as an integer. If more than one header with that name exists, the first
     * is returned. If no header is found with that name, -1 is returned.
     */
    public int getIntHeader(String hdrName)
    {
        String value = getHeader(hdrName);
        if (value == null)
            return -1;
        // This is -1 only when the header is absent. A value that is present but not numeric
        // throws NumberFormatException.
        return Integer.parseInt(value);
    }
    
    /**
     * Returns true if the message contains the specified header. 
     */
    public boolean containsHeader(String hdrName)
    {
        return headers.containsKey(convertKey(hdrName));
    }

    /**
     * Sets the value of a given header, overwriting prior values.
     */
    public void setHeader(String hdrName, String hdrValue)
    {
        ArrayList values = new ArrayList(1);
        values.add(hdrValue);
        // Any earlier values are dropped, because the whole list is replaced.
        headers.put(convertKey(hdrName), values);
    }

    /**
     * Sets the value of a given header, overwriting prior values.
     * The value is set as an integer
     */
    public void setIntHeader(String hdrName, int hdrValue)
    {
        setHeader(hdrName, Integer.toString(hdrValue));
    }
    
    /**
     * Adds a value to a given header (making it possible for multiple header values).
     */
    public void addHeader(String hdrName, String hdrValue)
    {
        ArrayList values = (ArrayList)headers.get(convertKey(hdrName));
        if (values == null)
            setHeader(hdrName, hdrValue);
        else
            values.add(hdrValue);
    }

    /**
     * Removes a header.
     */
    public Object removeHeader(String hdrName)
    {
        return headers.remove(hdrName == null ? null : convertKey(hdrName));
    }

    /**
     * Writes the message headers.
     */
    public void writeHeaders(OutputStream ostr) throws IOException
    {
        // Each value becomes its own "name: value" line, so two Set-Cookie values give two lines.
        // Names go out lowercased, in HashMap order rather than insertion order.
        for (Iterator it = headers.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            String hdrName = (String)entry.getKey();
            ArrayList values = (ArrayList)entry.getValue();
            for (int i = 0; i < values.size(); i++)
            {
                String value = (String)values.get(i);
                String header = new StringBuffer(hdrName)
                    .append(": ").append(value)
                    .append("\r\n").toString();
                if (debug) writeInfo(header);
                // The bytes use the platform default charset.
                ostr.write(header.getBytes());
           }
        }
    }

    /**
     * Writes the first line of the message, which is subclass-specific
     */
    public void writeStartLine(OutputStream str) throws IOException
    {
        // Nothing to do. Subclasses need to implement this.
    }
    
    /**
     * Converts the header key into the hashmap key.
     */
    protected String convertKey(String key)
    {
        // Every lookup, store and removal goes through this method, so an override must map a name
        // to the same key each time. A null name throws NullPointerException.
        return key.toLowerCase();
    }
    
    /**
     * Writes an informational message to standard output.
     */
    public void writeInfo(String message)
    {
        System.out.print(message);
    }
    
    /**
     * Reads all headers and content from the given data stream.
     */
    public void readPayload(DataInputStream istr) throws IOException
    {
        // Read the message headers.
        String line;
        // Reading stops at the blank line that ends the headers. It also stops at end of stream,
        // because readLine then returns an empty string. A line without a colon is logged and
        // skipped, and reading continues.
        while ((line = readLine(istr)).length() != 0)
        {
            if (debug) writeInfo(line);
            if (debug) writeInfo("\r\n");
            if (!processHeaderLine(line))
            {
                Daemon.log.text(4L, getClass().getName(), "Error", 
                    "Invalid HTTP header found.", null);
                Daemon.log.text(65536L, getClass().getName(), "Fine", 
                    new StringBuffer().append("Offending invalid line '").append(line)
                        .append("'.").toString(), null);
            }
        }

        // Read the message content.
        int contentLen = -1;
        // getHeader converts the key again, and lowercasing twice gives the same key.
        String contentLenStr = getHeader(convertKey("content-length"));

        // If the Content-length header was present
        if (contentLenStr != null) 
        {
            try {
                // If the value does not parse, contentLen stays -1 and no content is read.
                contentLen = Integer.parseInt(contentLenStr);
            } catch(NumberFormatException e) {
                // assume no content and log the error
                Daemon.log.text(4L, getClass().getName(), "Error", 
                    new StringBuffer().append("Invalid Content-Length found '").append(contentLenStr).append("'.").toString(), 
                    null);
             }
        }

        // Only a positive length reads content. Without Content-Length nothing is read to end of
        // stream unless a subclass overrides readInputContent.
        byte[] payloadBytes = readInputContent(istr, contentLen);
        if (payloadBytes != null) 
        {
            // keep content for use and possibly echo it.
            content.setByteContent(payloadBytes);
            // When no content is read, any earlier content is left in place.
            if (debug) writeInfo(new String(payloadBytes));
        }
    }
    
    /**
     * Reads the content for this message from the given data stream. Content is only read
     * when a positive content length is known, otherwise null is returned.
     */
    protected byte[] readInputContent(DataInputStream istr, int contentLength) throws IOException
    {
        if (contentLength > 0) 
            return readContent(istr, contentLength);
        else
            return null;
    }
    
    /**
     * Processes a single header found in the input stream. The default behavior is to place
     * the header in the list of headers.
     */
    public boolean processHeaderLine(String line)
    {
        // The split is at the first colon, so "Host: h:80" gives the name "Host" and the value
        // "h:80".
        int colonPos = line.indexOf(':');
        if (colonPos != -1)
        {
            String hdrName = line.substring(0, colonPos).trim();
            String hdrValue = line.substring(colonPos + 1).trim();
            addHeader(hdrName, hdrValue);
            return true;
        }
        return false;
    }
    
    /**
     * Reads the next line from the data stream.
     */
    public static String readLine(DataInputStream istr) throws IOException
    {
        // The buffer grows by bufsize whenever it is full: 2048, then 4096, then 6144.
        byte[] buf = new byte[bufsize];
        byte b;
        int count = 0;
        try {
            // The line end (CR, LF, CRLF or LFCR) is consumed and not stored. End of stream in the
            // middle of a line returns the bytes read so far. End of stream before any byte
            // returns "", the same as a blank line.
            while (!isLineEnd(b = istr.readByte(), istr)) 
            {
                if (count == buf.length)
                {
                    // if we've filled up the expected buffer size, increase it.
                    byte[] temp = new byte[buf.length + bufsize];
                    System.arraycopy(buf, 0, temp, 0, buf.length);                    
                    buf = temp;
                }
                buf[count++] = b;
            }
        }
        catch(EOFException e) {
            // NOP: means end of stream
        }
        
        if (count == 0)
            return new String();
        else
            return new String(buf, 0, count);   
    }
    
    /**
     * Checks to see if the byte ends a line (\r or \n, optionally followed by the other one).
     */
    private static boolean isLineEnd(byte b, DataInputStream istr) throws IOException
    {
        // End of stream while peeking after CR or LF still ends the line.
        try {
            if (b == '\r') 
            {
                // mark and reset need an underlying stream that supports them, such as the
                // BufferedInputStream in receiveResponse. reset returns the peeked byte so it
                // starts the next line. Only CRLF or LFCR counts as one end, so "\r\r" gives an
                // empty line and ends the headers.
                istr.mark(1);  // only expect one byte ahead.
                b = istr.readByte();
                if (b != '\n')
                    istr.reset(); // reset the stream back to the prior mark.
                return true;
            }
            else if (b == '\n') 
            {
                istr.mark(1);  // only expect one byte ahead.
                b = istr.readByte();
                if (b != '\r')
                    istr.reset(); // reset the stream back to the prior mark.
                return true;
            }
            else 
            {
                return false;
            }
        }
        catch(EOFException eofe) {
            // NOP:  If we hit the EOF, treat it as the end of this "line".  Maybe there was no 
            // new line at the end.
            return true;
        }
    }

    /**
     * Reads the data from a given stream. If length is given, an exact amount is read.
     * Otherwise this method reads until it has reached the end of the stream.
     * @return A byte buffer of the read contents, or null if the contents was empty.
     */
    public static byte[] readContent(DataInputStream istr, int length) throws IOException
    {
        // Zero gives null, and a negative length reads until end of stream.
        if (length == 0)
            return null;

        // buf will get the content of the stream.
        byte[] buf;
        // For example, a length of 5000 starts with 2048 bytes, grows to 4096, and is then capped
        // at 5000.
        if (length > 0)
            // Read an a given amount of data. Start with at most the default size;
            // the buffer grows as data arrives, up to the given amount.
            buf = new byte[Math.min(length, bufsize)];
        else
            // No content length. Create a buffer of the default size.
            buf = new byte[bufsize];
            
        // read data until the end of the stream or the requested length is reached.
        int inbufsize = 0;
        for (;;)
        {
            int bytesRead = istr.read(buf, inbufsize, buf.length - inbufsize);
            // If the stream ends early, fewer than length bytes are returned and no error is
            // raised.
            if (bytesRead <= 0) 
                // reached end
                break;
            inbufsize += bytesRead;
            if (inbufsize == length)
                // got everything we were told to.
                break;
            if (inbufsize == buf.length)
            {
                // if we've filled up the expected buffer size, increase it.
                int newSize = buf.length + bufsize;
                if (length > 0 && newSize > length)
                    newSize = length;
                byte[] temp = new byte[newSize];
                System.arraycopy(buf, 0, temp, 0, buf.length);                    
                buf = temp;
            }
        }
        
        // The result is trimmed so its length always equals the number of bytes read.
        if (inbufsize == 0)
            return null;
        else if (inbufsize != buf.length)
        {
            // give them a buffer that we totally fill.
            byte[] rc = new byte[inbufsize];
            System.arraycopy(buf, 0, rc, 0, inbufsize);
            buf = rc;
        }
        
        return buf;
    }
}
