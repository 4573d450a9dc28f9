/*
 * Holds a message body in one of three forms: a byte array, a CharArray or a DataInterface. Each
 * setter clears every form before storing its own, so only one is set at a time. getContentOption
 * checks the byte form first, then char, then stream, and size and toOutputStream dispatch on the
 * result. Byte content can be appended, which copies into a larger array each time, and contentLen
 * tracks its length.
 */
package com.ibm.webos.net;

import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * This is an internal class to implement the message entity/payload content
 * support of the HTTP message. It hides the message content as different data
 * form, such as byte[], CharArray and Stream.
 */
public class MsgContent implements Serializable {
	
    /**
     * Codes returned by getContentOption for the form currently held.
     */
    private static final int NONE = 0;
    private static final int BYTE = 1;
    private static final int CHAR = 2;
    private static final int STRM = 3;
    
	protected int contentStart=0;
	/**
	 * Read by size only for the byte form. The char and stream forms report their own sizes.
	 */
	protected int contentLen=0;
	
	protected DataInterface streambuf;
	protected CharArray charbuf;
	protected byte[] buf;

    public MsgContent() {
        super();
    }

    /**
     * Constructor
     */
    public MsgContent(byte[] buf) {
        super();
        this.buf = buf;
        // A null array leaves the content empty, so getContentOption returns NONE.
        this.contentLen = buf == null ? 0 : buf.length;
    }

    private int getContentOption() {
        if(buf != null)
            return BYTE;
        if(charbuf != null)
            return CHAR;
        if(streambuf != null)
            return STRM;
        return NONE;
    }
    
    private void clearContent() {
        buf = null;
        charbuf = null;
        streambuf = null;
        contentLen = 0;
    }
    
    /**
     * Existing bytes are kept so an append extends them. Otherwise any char or stream content is
     * dropped and contentLen is reset to 0 before appending.
     */
    private void clearNonByteContent() {
        if(buf == null)
            clearContent();
    }
    
    public int size() {
        switch(getContentOption()) {
        case NONE:
            return 0;
        case BYTE:
            return contentLen;
        case CHAR:
            return charbuf.size();
        case STRM:
            return streambuf.size();
        default:
            throw new IllegalStateException("Unknown content option '" +
                    getContentOption() + "'");
        }
    }
    
    /**
     * This is the direct access method to get byte form of message payload.
     * 
     * @return The byte[] form of entity content. If it doesn't set or not
     *         available in byte[] form, returns null.
     */
    public byte[] getByteBuffer() {
        return buf;
    }
    /**
     * make a InputStream to read the entity content.
     * 
     * @return
     */
    public InputStream getByteInputStream() {
        if(buf == null)
            return null;
        return new ByteArrayInputStream(buf);
    }
    
    public void toOutputStream(OutputStream os) throws IOException {
        // A negative size reported by the char or stream form writes nothing.
        if(size() < 0)
            return;
        
        switch(getContentOption()) {
        case NONE:
            break;
        case BYTE:
            os.write(buf);
            break;
        case CHAR:
            // Chars are encoded with the platform default charset.
            Writer wrt = new OutputStreamWriter(os);
            charbuf.toWriter(wrt);
            break;
        case STRM:
            streambuf.toOutputStream(os);
            break;
        default:
            throw new IllegalStateException("Unknown content option '" + 
                    getContentOption() + "'");
        }
    }

    public void setByteContent(byte[] data) {
        clearContent();
        buf = data;
        // data must be non-null here, unlike in the constructor.
        contentLen = buf.length;
    }

    public void setByteContent(String data) {
        setByteContent(data.getBytes());
    }
    
    public void appendByteContent(String data) {
        clearNonByteContent();
        byte[] bytes = data.getBytes();
        appendByteContent(bytes, 0, bytes.length);
    }
    
    /**
     * Copies a slice. For example, start 2 and len 5 store bytes 2..6 in a new five-byte array.
     */
    public void setByteContent(byte[] data, int start, int len) {
        clearContent();
        contentLen = len;
        buf = new byte[contentLen];
        System.arraycopy(data, start, buf, 0, contentLen);
    }
    
    public void appendByteContent(byte[] data, int start, int len) {
        clearNonByteContent();
        // For example, 3 held bytes plus len 4 gives a 7-byte array, with the old bytes first and
        // the new ones at offset 3.
        byte[] newcontent = new byte[contentLen + len];
        if(contentLen > 0)
            System.arraycopy(buf, 0, newcontent, 0, contentLen);
        System.arraycopy(data, start, newcontent, contentLen, len);
        buf = newcontent;
        contentLen += len;
    }
    
    public void setContent(DataInterface iface) {
        // Clearing drops the byte form, so getByteBuffer returns null afterwards.
        clearContent();
        streambuf = iface;
    }
    
    public void setContent(CharArray chars) {
        clearContent();
        charbuf = chars;
    }

}
