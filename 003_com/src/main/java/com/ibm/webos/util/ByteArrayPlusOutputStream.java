/*
 * Byte output stream whose internal buffer can be read back directly, skipping the copy that
 * toByteArray makes.
 */
package com.ibm.webos.util;

import java.io.ByteArrayOutputStream;

/**
* Extension of ByteArrayOutputStream to get to the hidden buffer quickly.
*/
public class ByteArrayPlusOutputStream extends ByteArrayOutputStream {
    public ByteArrayPlusOutputStream() {
        super();
    }
    
    public ByteArrayPlusOutputStream(int size) {
        super(size);
    }
    
    public ByteArrayPlusOutputStream(byte[] buf) {
        super(0);
        this.buf = buf;
        // Counts the supplied bytes as already written, so later writes append after them.
        count = buf.length;
    }
    
    public byte[] getTheBuffer() {
        return buf;
    }
}
