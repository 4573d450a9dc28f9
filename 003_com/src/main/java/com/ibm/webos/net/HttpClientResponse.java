/*
 * Parses an HTTP reply in its constructor. The status line is split into protocol, status code and
 * message, and each header line goes into a table keyed by lower-cased name. The body is read
 * last. Its length comes from a content-length header when one parses; otherwise the body is read
 * until the stream ends. The getters only return what the constructor stored, and
 * getDecodedInputStream undoes gzip encoding when the reply declares it.
 */
package com.ibm.webos.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpClientResponse {

/////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////
    private static final int bufsize = 2048;
    protected String protocol;
    protected int httpstatus;
    protected String statusmsg;
    protected Hashtable headers = new Hashtable(10);
    protected byte[] content;
    /**
     * -1 means no content-length header was seen, so readContent reads to the end of the stream. A
     * value of 0 leaves the body null.
     */
    protected int contentLen = -1;
    
/////////////////////////////////////////////
// Ctor
///////////////////////////////////////////// 

        public HttpClientResponse(InputStream is) throws IOException {
        String line;
        // The BufferedInputStream supplies the mark/reset support that isLineEnd needs to peek one
        // byte past a CR or LF.
        DataInputStream rdr = new DataInputStream(new BufferedInputStream(is));

        // get the http status line
        line = readLine(rdr);
        if(line.equals("")) { 
            throw new IOException("Empty HTTP Head data received");
        }
        
        if(HttpClientRequest.debug)
            System.out.println(line);
        
        // For 'HTTP/1.0 404 Not Found', the protocol is 'HTTP/1.0' and the digits after the first
        // space give 404. The rest, after one more space, becomes 'Not Found'.
        int space=line.indexOf(' ');
        protocol = line.substring(0, space);
        int pos=space+1;
        while(pos < line.length()) {
            if(Character.isDigit(line.charAt(pos))) { 
                pos++;
            } else { 
                break; 
            }
        }
        // If no digits follow the space, the empty substring fails to parse and httpstatus stays
        // 0.
        try { 
            httpstatus=Integer.parseInt(line.substring(space+1,pos)); 
        } catch(NumberFormatException n) { 
        }
        
        if(pos < line.length()) {
            if(line.charAt(pos)==' ') { 
                pos++; 
            }
            statusmsg = line.substring(pos,line.length()); 
        } else statusmsg="";

        // get all the tags until a blank line
        while (true) {
            // readLine returns an empty string both for a blank line and at end of stream, so this
            // loop also stops if the stream ends inside the headers.
            line = readLine(rdr);

            // was blank line
            if (line.equals("")) break;

            if(HttpClientRequest.debug)
                System.out.println(line);

            // set the line in the table
            setHeader(line);
        }

        // Read the body, sized by content-length if one was given
        content=readContent(rdr, contentLen);

        // If there's content and we're supposed to print it,
        // print it
        if(content != null && HttpClientRequest.debug) {
            System.out.println(new String(content));
        }
    }

/////////////////////////////////////////////
// Public methods
/////////////////////////////////////////////

    public String getProtocol() { return protocol; }

    public int getStatus() { return httpstatus; }

    public String getStatusMessage() { return statusmsg; }

    public Enumeration getHeaders() {
        return headers.keys();
    }

    public String getValue(String aKey) {
        return (String)headers.get(aKey.toLowerCase());
    }

    public InputStream getInputStream() {
        // A null body gives an empty stream rather than null.
        return new ByteArrayInputStream(content != null ? content : new byte[0]);
    }

    public InputStream getDecodedInputStream() throws UnsupportedEncodingException, IOException {
        String encoding = getValue("content-encoding");
        if (encoding == null) {
            // No encoding: return the raw content
            return getInputStream();
        }
        
        // Only gzip and x-gzip are decoded, compared without regard to case. Any other encoding
        // throws.
        if (encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("x-gzip")) {
            return new GZIPInputStream(getInputStream());
        }
        
        throw new UnsupportedEncodingException("Specified encoding '"+encoding+"' not supported");
    }

    public byte [] getContent() {
        return content;
    }

/////////////////////////////////////////////
// Helper methods
/////////////////////////////////////////////

    // Read a line of text from the given stream.
    // A line ends at CR, LF, CRLF, LFCR or the end of the stream.
    public static String readLine(DataInputStream is) throws IOException { 

        // The buffer grows by bufsize whenever it fills, so long lines stay whole. The bytes
        // become a String in the platform default charset.
        byte buf[]=new byte[bufsize]; 
        byte b;
        int count=0;

        while(true) { 
            try { 
                b=is.readByte(); 
            } catch(EOFException e) { 
                break; 
            }

            if(isLineEnd(b,is)) { 
                break; 
            }
         
            if(count==buf.length) { 
                byte expandBuf[]=new byte[buf.length+bufsize]; 
                System.arraycopy(buf, 0, expandBuf, 0, buf.length); 
                buf=expandBuf; 
            }

            buf[count]=b; 
            count++;
        }

        if(count==0) { 
            return new String();
        } else { 
            return new String(buf, 0, count);
        }
    }

    private static boolean isLineEnd(byte b, DataInputStream is) throws IOException {

        try { 
            if(b=='\r') { 
                // After a CR, one following LF is consumed as part of the same terminator, and any
                // other byte is pushed back by reset. The same holds for LF followed by CR. End of
                // stream right after either one also counts as a line end.
                is.mark(1);
                if(is.readByte() != '\n') { 
                    is.reset(); 
                }
                return true;
            } else if(b=='\n') { 
                is.mark(1);
                if(is.readByte() != '\r') { 
                    is.reset(); 
                }
                return true; 
            } else { 
                return false;
            }
        } catch(EOFException e) {
            return true;
        }
    }

    // Set the given http header into the table
    private void setHeader(String header) {
        String key,val;

        int colon = header.indexOf(':');
        // Lines without a colon are ignored, and a repeated name keeps its last value. An
        // unparsable content-length becomes Integer.MIN_VALUE, which readContent treats like no
        // length.
        if (colon != -1) { 
            key = header.substring(0,colon).trim();
            val = header.substring(colon + 1).trim();
            headers.put(key.toLowerCase(), val);
            if(key.equalsIgnoreCase("content-length")) {
                try {
                    contentLen = Integer.parseInt(val);
                } catch (NumberFormatException nfe) {
                    contentLen = Integer.MIN_VALUE;
                }
            }
        }
    }

    // Read the body: exactly len bytes if len is positive,
    // otherwise until the end of the stream.
    // Returns null when there is no content.
    public static byte[] readContent(DataInputStream is, int len) throws IOException { 

        byte b[];
        if(len==0) {
            return null;
        }
        
        // With a known length, the buffer starts at min(len, 2048) and doubles, capped at len: for
        // len 5000 it goes 2048, 4096, 5000. With no known length it grows by 2048 at a time.
        if(len >0) {
            b=new byte[Math.min(len, bufsize)];
        } else { 
            b=new byte[bufsize]; 
        }
        
        int count=0;
        int total=0;
        
        while(true) {
            count=is.read(b, total, b.length - total);
            if (count > 0) {
                total+=count;
                if(total == len)
                    break;
                if(total == b.length) { 
                    int newSize;
                    if(len > 0) {
                        newSize = (int)Math.min((long)b.length * 2, (long)len);
                    } else {
                        newSize = b.length + bufsize;
                    }
                    byte b2[]= new byte[newSize];
                    System.arraycopy(b, 0, b2, 0, b.length);
                    b=b2;
                }
            } else { 
                break;
            }
        }

        if (total == 0) {
            return null;
        } 
        // The buffer is returned as is only when exactly full. Otherwise it is trimmed to the
        // bytes read, so a stream that ends early gives fewer than len bytes.
        if(total == b.length) {
            return b;
        } else { 
            byte b2[] = new byte[total];
            System.arraycopy(b, 0, b2, 0, total);
            return b2;
        }
    }
}
