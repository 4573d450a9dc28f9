/*
 * Serializable carrier for graph content: it writes the declared length followed by the raw bytes,
 * taken from the wrapped Content or from data, and on reading restores exactly that many bytes
 * into data.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** This class is portability package for ODGs.
*/

public class ODGData implements Serializable {
    static final long serialVersionUID = 0L;

    /**
     * Filled only by readObject; when a Content is wrapped, its bytes are written instead of this
     * array.
     */
    public transient byte[] data;
    transient Content c;

    /**
     * @serial The length of the data come from the Content
     */
    public int len;

    public ODGData(Content cobj) {
        c = cobj;
        len = cobj.size();
    }

    private void readObject(ObjectInputStream obj) 
        throws IOException, ClassNotFoundException {

        obj.defaultReadObject();
        if (len < 0) {
            throw new InvalidObjectException("Negative data length: " + len);
        }
        // Reads in blocks of at most 8192 bytes and grows the buffer as bytes arrive, so memory
        // follows the bytes actually present rather than len. For example, len 20000 is filled by
        // reads of up to 8192, 8192 and 3616 bytes, and a stream that ends early throws
        // EOFException.
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = obj.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        data = buf.toByteArray();
    }

    private void writeObject(ObjectOutputStream obj) throws IOException { 

        obj.defaultWriteObject();

  	// c is transient, so an object rebuilt by readObject has no Content and writes its data array
  	// instead.
  	if (c != null) {
            c.toOutputStream(obj);
  	} else {
 	    obj.write(data);
  	}
        obj.flush();
    }    

}
