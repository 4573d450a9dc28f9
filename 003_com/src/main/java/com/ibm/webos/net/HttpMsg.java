package com.ibm.webos.net;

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
 * This is an internal class of the TransferAgent implementation. It provides
 * basic msg header get/set function for validation purpose. <br>
 * HttpMsg is not synchronized.
 */
public class HttpMsg implements Serializable {
  static public boolean debug = false;
  protected static final int bufsize = 2048;
  public static final byte[] blankByte = " ".getBytes();
  public static final byte[] lineFeedByte = "\r\n".getBytes();

  protected String protocol = "HTTP/1.0";
  public MsgContent content = new MsgContent();
  /**
   * Header names are stored lower-cased. Each maps to an ArrayList of its values in arrival order,
   * which is never empty because it is only created holding one value.
   */
  private HashMap headers = new HashMap(10);

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String p) {
    protocol = p;
  }

  public int getContentLength() {
    return content.size();
  }
  
  /**
   * This is the direct access method to get byte form of message payload.
   * 
   * @return The byte[] form of entity content. If it doesn't set or not
   *         available in byte[] form, returns null.
   */
  public byte[] getContent() {
    return content.getByteBuffer();
  }

  /**
   * Get the InputStream to read the entity content.
   * 
   * @return
   */
  public InputStream getInputStream() {
    return content.getByteInputStream();
  }

  /**
   * Get the InputStream to read the entity content under the given encoding. Currently
   * only "gzip" and "x-gzip" are supported, otherwise, an UnsupportedEncodingException
   * will be thrown.
   * 
   * @return
   * @throws UnsupportedEncodingException
   * @throws IOException
   */
  public InputStream getDecodedInputStream() throws UnsupportedEncodingException,
      IOException {
    InputStream ret = getInputStream();
    if(ret == null)
      return null;
    String encoding = getHeader("content-encoding");
    if(encoding == null)
      return ret;
    if(encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("x-gzip"))
    {
      ret = new GZIPInputStream(ret);
    }
    else
      throw new UnsupportedEncodingException("Specified encoding '" + encoding
          + "' not supported");
    return ret;
  }

  public String getHeader(String key) {
    ArrayList tmp = (ArrayList) headers.get(convertKey(key));
    if (tmp == null)
      return null;
    // Only the first value is returned; use getHeaders or getHeaderList for repeated headers.
    return (String) tmp.get(0);
  }

  public String getValue(String key) {
    return getHeader(key);
  }

  public Iterator getHeaders(String key) {
    ArrayList tmp = (ArrayList) headers.get(convertKey(key));
    if (tmp == null)
      return null;
    return tmp.iterator();
  }

  public List getHeaderList(String key) {
    // Returns the stored list itself, so changing it changes the message.
    return (List) headers.get(convertKey(key));
  }

  public Iterator getHeaderNames() {
    return headers.keySet().iterator();
  }

  public Enumeration getHeaders() {
    return java.util.Collections.enumeration(headers.keySet());
  }

  public int getIntHeader(String key) {
    String s = getHeader(key);
    if (s == null) {
      return -1;
    } else {
      // A non-numeric value throws NumberFormatException; -1 means only that the header is absent.
      return Integer.parseInt(s);
    }
  }

  public boolean containsHeader(String key) {
    return headers.containsKey(convertKey(key));
  }

  public void setHeader(String key, String value) {
    // Replaces every earlier value of this header with the single new one.
    ArrayList tmp = new ArrayList(1);
    tmp.add(value);
    headers.put(convertKey(key), tmp);
  }

  public void setIntHeader(String key, int value) {
    setHeader(key, Integer.toString(value));
  }

  public void addHeader(String key, String value) {
    ArrayList tmp = (ArrayList) headers.get(convertKey(key));
    if (tmp == null) {
      setHeader(key, value);
    } else {
      tmp.add(value);
    }
  }

  public Object removeHeader(String key) {
    return headers.remove(convertKey(key));
  }

  public void writeHeaders(OutputStream os) throws IOException {
    // HashMap order, so headers are written in no fixed order; a header with several values gives
    // one line per value.
    Iterator iter = headers.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      ArrayList tmp = (ArrayList) entry.getValue();
      for (int iLoop = 0; iLoop < tmp.size(); iLoop++) {
        String value = (String) tmp.get(iLoop);
        String h = key + ":"+" " + value + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
        if (debug) {
          writeInfo(h);
        }
        os.write(h.getBytes());
      }
    }
  }

  public void writeStartLine(OutputStream os) throws IOException {
  }

  protected String convertKey(String key) {
      return key.toLowerCase();
  }

  public void writeInfo(String msg) {
      System.out.print(msg);
  }

  public void readPayload(DataInputStream din) throws IOException {
    // process the header block
    String line = null;
    while (true) {
      // readLine returns an empty string both for the blank line ending the headers and at end of
      // stream, so either ends this loop.
      line = readLine(din);
      if (line.length() == 0) {
        break;
      }
      if (debug) {
        writeInfo(line);
      }
      if (debug) {
        writeInfo("\r\n");
      }
      if (!processHeaderLine(line)) {
          // Lines without a colon are reported even when debug is off, then skipped.
          writeInfo("Invalid Http header found '"+line+"'");
      }
    }

    // find content length

    String value = getHeader(convertKey("content-length"));
    // Stays -1 when the header is missing or not a number, and the base readInputContent then
    // reads no body.
    int clen = -1;
    if (value != null) {
      try {
        clen = Integer.parseInt(value);
      } catch (NumberFormatException ex) {
          writeInfo("Invalid content-length found'"+value+"'");
      }
    }

    byte[] input = null;

    input = readInputContent(din, clen);

    if (input != null) {
      content.setByteContent(input);
      if (debug) {
        writeInfo(new String(input));
      }
    }
  }

  /**
   * Only a positive length reads a body here; a subclass may override this to handle -1.
   */
  protected byte[] readInputContent(DataInputStream din, int clen)
      throws IOException {
    if (clen > 0) {
      return readContent(din, clen);
    } else {
      return null;
    }
  }
  public boolean processHeaderLine(String line) {
    int index = line.indexOf(':');
    if(index!=-1)
    {
        // Splits at the first colon, so "Host: a:8080" gives key "Host" and value "a:8080".
        String key = line.substring(0, index).trim();
        String value = line.substring(index+1).trim();
        addHeader(key, value);
        return true;
    }
    return false;
  }

  /**
   * Read a header line from the DatasInputStream. It recognizes CR, LF,
   * CR-LF and LF-CR as line breaks.
   * 
   * @param din
   * @return
   * @throws IOException
   */
  static public String readLine(DataInputStream din) throws IOException {
    // Starts at 2048 bytes and grows by 2048 whenever full, so a header line has no length limit.
    byte[] line = new byte[bufsize];
    byte c;
    int i = 0;
    while (true) {
      try {
        c = din.readByte();
      } catch (EOFException ex) {
        break;
      }
      if (isLineEnd(c, din)) {
        break;
      }
      if (i == line.length) {
        // grow the line
        byte[] newline = new byte[line.length + bufsize];
        System.arraycopy(line, 0, newline, 0, line.length);
        line = newline;
      }
      line[i] = c;
      i++;
    }

    if (i == 0) {
      return new String();
    } else {
      // The terminator is not included; bytes are decoded with the platform default charset.
      return new String(line, 0, i);
    }
  }

  private static boolean isLineEnd(byte c, DataInputStream din)
      throws IOException {
    try {
      if (c == '\r') {
        // is it \r\n sequence
        din.mark(1);
        c = din.readByte();
        if (c == '\n') {
          // no op
        } else {
          din.reset();
        }
        return true;
      } else if (c == '\n') {
        // is it \n\r sequence
        din.mark(1);
        c = din.readByte();
        if (c == '\r') {
          // no op
        } else {
          din.reset();
        }
        return true;
      } else {
        return false;
      }
    } catch (EOFException ex) {
      // Reached only on the lookahead read, so a CR or LF as the last byte still ends the line.
      return true;
    }
  }

  /**
   * Read a message content from the DatasInputStream.
   * 
   * @param din
   * @param contentLen
   *          The content length as indicated from the header. -1 if not set,
   *          that means the content ends when the stream is closed
   * @return
   * @throws IOException
   */
  static public byte[] readContent(DataInputStream din, int contentLen)
      throws IOException {
    byte[] buf;

    if (contentLen == 0)
      return null;

    if (contentLen > 0) {
      // A positive length caps the first buffer, e.g. 100 gives a 100-byte buffer; otherwise
      // reading goes on to end of stream.
      buf = new byte[Math.min(contentLen, bufsize)];
    } else {
      buf = new byte[bufsize];
    }

    int len = 0;
    while (true) {
      int rc = din.read(buf, len, buf.length - len);
      // If the stream ends before contentLen bytes, whatever arrived is returned, shorter than
      // announced.
      if (rc <= 0) {
        break;
      }
      len += rc;
      if (len == contentLen) {
        break;
      }
      if (len == buf.length) {
        // Size doubles, capped at contentLen and near Integer.MAX_VALUE: for contentLen 5000 the
        // buffer goes 2048, 4096, 5000.
        long newSize = (long) buf.length + Math.max(bufsize, buf.length);
        if (contentLen > 0 && newSize > contentLen) {
          newSize = contentLen;
        }
        if (newSize > Integer.MAX_VALUE - 8) {
          newSize = Integer.MAX_VALUE - 8;
        }
        if (newSize <= buf.length) {
          break;
        }
        byte[] data = new byte[(int) newSize];
        System.arraycopy(buf, 0, data, 0, buf.length);
        buf = data;
      }
    }
    // Null when nothing was read; otherwise trimmed to the bytes read.
    if (len == 0) {
      return null;
    } else if (len != buf.length) {
      byte[] data = new byte[len];
      System.arraycopy(buf, 0, data, 0, len);
      return data;
    } else {
      return buf;
    }
  }
}
