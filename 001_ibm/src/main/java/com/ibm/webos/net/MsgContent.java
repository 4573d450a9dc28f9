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
 * The MsgContent provides a means of getting and storing a representation of a generic
 * HTTP message content. The content can be in three different representations:
 * StreamBuffer, Plain Text and Byte Array.
 */
public class MsgContent implements Serializable
{
    /**
     * The content form is chosen in the order byte, char, stream. Every setter clears the other
     * forms, so only one form is held at a time.
     */
    private static final int NONE = 0;
    private static final int BYTE = 1;
    private static final int CHAR = 2;
    private static final int STRM = 3;
    
    protected int contentStart = 0;
    /**
     * This counts only the byte-array form. The char and stream forms report their own size.
     */
    protected int contentLen = 0;
    protected DataInterface streambuf;
    protected CharArray charbuf;
    protected byte[] buf;

    public MsgContent()
    {
        // A MsgContent contains no data
    }

    public MsgContent(byte[] buf)
    {
        this.buf = buf;
        // A null array leaves the content empty, with size 0 and no form set.
        this.contentLen = (buf == null) ? 0 : buf.length;
    }

    private int getContentOption()
    {
        if (buf != null)
            return BYTE;
        else if (charbuf != null)
            return CHAR;
        else if (streambuf != null)
            return STRM;
        
        return NONE;
    }
    
    private void clearContent()
    {
        buf = null;
        charbuf = null;
        streambuf = null;
        contentLen = 0;
    }
    
    private void clearNonByteContent()
    {
        // if they were using the byte array, then do nothing as we append.
        if (buf == null)
            clearContent();
    }
    
    /**
     * Returns the size of the content.
     */
    public int size()
    {
        switch (getContentOption())
        {
            case(NONE):
                return 0;
            case(BYTE):
                return contentLen;
            case(CHAR):
                return charbuf.size();
            case(STRM):
                return streambuf.size();
            default:
                throw new IllegalStateException(new StringBuffer()
                    .append("Unknown content option '").append(getContentOption())
                    .append("'").toString());
        }
    }

    /**
     * Returns the content as a byte array, or null if the content is not
     * stored as a byte array.
     */
    public byte[] getByteBuffer()
    {
        // This is the stored array, not a copy, so writing to it changes the content.
        return buf;
    }

    /**
     * Returns an input stream to get the content, or null if the content is not
     * stored as a byte array.
     */
    public InputStream getByteInputStream()
    {
        if (buf == null)
            return null;

        return new ByteArrayInputStream(buf);
    }    
    
    /**
     * Writes this message's content to the given output stream.
     */
    public void toOutputStream(OutputStream ostr) throws IOException
    {
        if (size() < 0)
            return;
        
        switch (getContentOption())
        {
            case(NONE):
                break;
            case(BYTE):
                ostr.write(buf);
                break;
            case(CHAR):
                {
                    // Characters are encoded with the platform default charset.
                    Writer wrt = new OutputStreamWriter(ostr);
                    charbuf.toWriter(wrt);
                    wrt.flush();
                }
                break;
            case(STRM):
                streambuf.toOutputStream(ostr);
                break;
            default:
                throw new IllegalStateException(new StringBuffer()
                    .append("Unknown content option '").append(getContentOption())
                    .append("'").toString());
        }
    }

    /**
     * Sets the content as a byte array of the message content, replacing any prior content.
     */
    public void setByteContent(byte[] content)
    {
        clearContent();
        this.buf = content;
        // A null array throws NullPointerException after the earlier content has already been
        // cleared.
        this.contentLen = buf.length;
    }

    /**
     * Sets the content as the bytes of the given string, replacing any prior content.
     */
    public void setByteContent(String buffer)
    {
        // The string is encoded with the platform default charset.
        setByteContent(buffer.getBytes());
    }
    
    /**
     * Appends the bytes of a string to the message content.
     * Content not stored as a byte array is discarded first.
     */
    public void appendByteContent(String buffer)
    {
        clearNonByteContent();
        byte[] bytes = buffer.getBytes();
        appendByteContent(bytes, 0, bytes.length);
    }

    /**
     * Sets the content as a copy of part of a byte array, replacing any prior content.
     */
    public void setByteContent(byte[] buffer, int start, int len)
    {
        clearContent();
        // The bytes are copied, so later changes to the caller's array do not affect the content.
        // A negative len throws NegativeArraySizeException.
        contentLen = len;
        buf = new byte[len];
        System.arraycopy(buffer, start, buf, 0, len);
    }

    /**
     * Appends a byte array to the message's content.
     * Content not stored as a byte array is discarded first.
     */
    public void appendByteContent(byte[] buffer, int start, int len)
    {
        clearNonByteContent();
        // Every append allocates and copies the whole content: 10 bytes plus 5 gives a new 15-byte
        // array.
        byte[] newbuf = new byte[contentLen + len];
        // buf may be null when contentLen is 0, so the copy is skipped.
        if (contentLen > 0)
        {
            System.arraycopy(buf, 0, newbuf, 0, contentLen);
        }
        System.arraycopy(buffer, start, newbuf, contentLen, len);
        buf = newbuf;
        contentLen += len;
    }

    /**
     * Sets the message content with a streambuf content data type, replacing any prior content.
     */
    public void setContent(DataInterface streambuf)
    {
        // contentLen is reset to 0, and size() then comes from the stream buffer.
        clearContent();
        this.streambuf = streambuf;
    }

    /**
     * Sets the content with a charbuf content data type, replacing any prior content.
     */
    public void setContent(CharArray charbuf)
    {
        clearContent();
        this.charbuf = charbuf;
    }
}
