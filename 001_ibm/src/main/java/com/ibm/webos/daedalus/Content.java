package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.BaseContent;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A Content object holds the response to a DaedalusRequest
 */
public class Content extends BaseContent implements DataInterface
{

//---------------------------------------------------------------------
// Instance Variables
//---------------------------------------------------------------------

    /** 
     * The MIME content-type of this content 
     */
    private String contentType = Daedalus.getDefaultContentType();

//---------------------------------------------------------------------
// Constructors
//---------------------------------------------------------------------

    /** 
     * See the other constructors
     */
    public Content(String ident, byte[] buf) 
    {
        // The array is passed on as is with its full length; the later constructors build a fresh
        // array first.
        super(ident, buf, buf.length);
    }

    public Content(String ident, byte[] buf, int start, int len)
    {
        // Copies len bytes starting at start, so later changes to buf do not affect this content.
        this(ident, makeBuf(buf, start, len));
    }

    public Content(String ident, ByteArray buf)
    {
        this(ident, buf.getBytes());
    }

    public Content(String ident, CharArray buf)
    {
        // Characters are encoded with the Daemon output encoding.
        this(ident, convertToByte(buf));
    }

//---------------------------------------------------------------------
// Content attribute interface
//---------------------------------------------------------------------

    /**
     * Get the size of the content in bytes
     */
    public int size()
    {
        return size;
    }

    /**
     * Get MIME content type
     */
    public String getContentType() { return contentType; }

    /**
     * Set MIME content type
     */
    public void setContentType(String s) { contentType = s; }

//---------------------------------------------------------------------
// DataInterface Implementation
//---------------------------------------------------------------------

    /**
     * Get a COPY of the data as an array of bytes
     */
    public synchronized byte[] getBytesCopy()
    {
        // With membuf null the data is held in datastore under id and is read back from there.
        if (membuf==null) return (byte[])datastore.get(id);
        byte[] rc = new byte[size()];
        System.arraycopy((byte[])membuf, 0, rc, 0, size());
        return rc;
    }

    /**
     * Get the actual data as an array of bytes
     */
    public synchronized byte[] getBytes()
    {
        // Returns the internal array when in memory, so a caller's changes alter this content.
        if (membuf==null) return (byte[])datastore.get(id);
        return (byte[]) membuf;
    }

    /**
     * Get the data as InputStream
     */
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(getBytes());
    }

    /**
     * Get the data as a Reader
     */
    public Reader getReader()
    {
        return Daemon.getEncodedInputStreamReader(getInputStream());
    }

    /**
     * Write the data to an OutputStream.
     */
    public void toOutputStream(OutputStream os) 
        throws IOException
    {
        // Loads the data into memory first, so it is written from membuf.
        toMemory(); // force into memory
        byte[] thedata = getBytes();
        os.write(thedata);
    }


    private static byte[] convertToByte(CharArray asChar)
    {
        try {
            // Writing to an in-memory stream is not expected to fail, so an IOException becomes an
            // IllegalStateException. Only out.size() bytes of getTheBuffer are kept.
            ByteArrayPlusOutputStream out = new ByteArrayPlusOutputStream();
            Writer wtr = Daemon.getEncodedOutputStreamWriter(out);
            asChar.toWriter(wtr);
            wtr.flush();
            return makeBuf(out.getTheBuffer(), 0, out.size());
        } catch (IOException e) {
            throw new java.lang.IllegalStateException(
                    "Received unexpected Exception '"+
                    e.toString() + 
                    "' when converting to byte");
        }
    }

    private static byte[] makeBuf(byte[] buf, int start, int len)
    {
        // A negative len fails at the allocation; a range outside buf makes System.arraycopy
        // throw.
        byte[] thedata = new byte[len];
        System.arraycopy(buf, start, thedata, 0, len);
        return thedata;
    }

}
