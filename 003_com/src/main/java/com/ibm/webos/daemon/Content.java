package com.ibm.webos.daemon;

import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

//  Content Object
//
//  This class keeps track of:
//	the content (of object contained within)
//	the contentType
//
//  Content allows the data to reside within memory or on disk.
//  Reference counts are kept so the in-memory buffer can be
//  released as soon as it is no longer used.

public class Content implements DataInterface {
    public static final boolean debug = false;
    private String contentType = Daemon.getDefaultContentType();

    private byte 		membuf[] = null;
    private int 		size;

    private Object 				id;
    private ObjectStoreInterface datastore;
    private int	 				ref	= 0;
    public  MemoryReleaseInterface 	memReleasor;

    // store the data in the objectstore 
    public Content(String store, byte buf[]) {
        this.size   = buf.length;
 	// If no object store is found, the bytes stay in memory. Otherwise only the store id is kept.
 	this.datastore = Daemon.theDaemon.getObjectStoreFromID(store, this);
 	if (this.datastore == null) {
		// can't be cached
		this.membuf = buf;
	} else {
		this.id = datastore.put(buf);
	}
    }

    public Content(String store, byte buf[], int off, int len) {
	// The slice is copied so this Content never shares the caller's array. For example, off 2 and
	// len 3 on a 10-byte array give a new 3-byte array.
	this(store, makeBuf(buf, off, len));
    }
    
    public Content(String store, ByteArray b) {
	this(store, b.getBytes());
    }

    public Content(String store, CharArray cb) {
	this(store, convertToByte(cb));
    }

    // store the data in memory
    public Content(byte[] buf) {
        this.membuf = buf;
        this.size = buf.length;
    }

    public synchronized void getRef()	{ ref++; }
    /**
     * Releasing below zero is a programming error and throws. When the last reference goes, only
     * an in-memory buffer is freed, and its size is reported once to memReleasor.
     */
    public synchronized void relRef()	{ if (ref < 1) throw new IllegalStateException("Content::relRef() ref="+ref);
                                          ref--; if ((ref == 0) && (membuf != null)) { membuf = null; if (memReleasor != null) memReleasor.relMem(size()); memReleasor = null; } }
    
    /**
     * memReleasor is still set here only if the memory was accounted but never released through
     * relRef() or toDisk().
     */
    protected void finalize() {
        if (memReleasor != null) {
            Daemon.log.message(4L, getClass().getName(), "Error", "Content01", null);
            Daemon.log.text(2052L, getClass().getName(), "Error",
                            "ID={0},contentType={1},size={2},ref={3}",
                            new Object[] { memReleasor.getID(), contentType, Integer.toString(size()), Integer.toString(ref) });
        }
    }

    private String getIDS() {
        if (membuf != null) return "MEM";
        else                return id.toString();
    }

    public int 		size()			{ return size; }
    public String 	getContentType()	{ return contentType; }
    public void 	setContentType(String ct){ this.contentType = ct; }

    // Gets the buffer in memory
    public synchronized void toMemory() {
        // Content read back from the store keeps only the buffer afterwards. Both datastore and id
        // are cleared.
        if (membuf != null) return;

        if (datastore.toMemory(this)) {
            membuf = (byte[]) datastore.get(id);
            datastore = null;
            id = null;
        }
    }

    public synchronized void toDisk(String store) {
        // Empty content, or content already stored, is left alone. If no store is found, the data
        // stays in memory.
        if ((membuf == null) || (size() <= 0)) return;
        
        datastore = Daemon.theDaemon.getObjectStoreFromID(store, this);
        // TODO - actually check if there is room in the diskstore?

        if (datastore != null) {
            id = datastore.put(membuf);
            // Moving the data to the store returns its memory accounting, so relRef() will not
            // report it again.
            if (memReleasor != null) memReleasor.relMem(size());
            memReleasor = null;
            membuf = null;
        }
    }

    //  Get the bytes as a copy
    //	This allows you a copy of the data without worrying about safe deletion
    public synchronized byte[] getBytesCopy() {
        byte[] ms;
        if (membuf == null) {
            // Stored content is fetched from the store rather than copied here.
            ms = (byte[]) datastore.get(id);
        } else {
            ms = new byte[size()];
            System.arraycopy(membuf, 0, ms, 0, size());
        }
        return ms;
    }

    //  Get the bytes themselves.
    //	This allows you a pointer to the actual bytes so they are not copied.
    //  NB: you should not change data since the data may be shared or it may be stored on disk.
    //  You should at least do a getRef() to make sure the object cannot be released from the disk store...
    public synchronized byte[] getBytes() {
        if (membuf == null) {
            return (byte[]) datastore.get(id);
	} else
            return membuf;
    }

    //  Utilities to get an input stream
    public InputStream getInputStream() {
        return new ByteArrayInputStream(getBytes());
    }

    public Reader getReader() {
        String encoding = Daemon.theDaemon.contentEncoding;
        // Uses the platform default encoding when none is configured or the configured one is
        // unsupported.
        if (encoding != null) {
            try {
                return new InputStreamReader(getInputStream(), encoding);
            } catch (UnsupportedEncodingException uee) {
                Daemon.log.text(2L, getClass().getName(), "Warning", 
                                "Exception using specified content encoding {0}, default will be used.", encoding, null);
            }
        }
        return new InputStreamReader(getInputStream());
    }

    //  Copy contents to a stream
    public void toOutputStream(OutputStream s) throws IOException {
        // Brings the data into memory first if the store allows it; otherwise getBytes() reads it
        // from the store.
        toMemory();
        s.write(getBytes());
    }

    private static byte[] convertToByte(CharArray cb) {
	try {
	    ByteArrayPlusOutputStream bs = new ByteArrayPlusOutputStream();
	    // Uses the platform default charset. Only bs.size() bytes are copied, so any unused
	    // capacity in the buffer is dropped.
	    Writer w = new OutputStreamWriter(bs);
	    cb.toWriter(w);
	    w.flush();
	    return makeBuf(bs.getTheBuffer(), 0, bs.size());
	} catch (IOException e) {
	    // Writing to an in-memory stream is not expected to fail, so an IOException is rethrown
	    // unchecked.
	    throw new IllegalStateException("Received unexpected Exception '" + e.toString() + "' when converting to byte");
	}

    }

    private static byte[] makeBuf(byte[] buf, int off, int len) {
	byte[] b = new byte[len];
	System.arraycopy(buf, off, b, 0, len);
	return b;
    }
}
