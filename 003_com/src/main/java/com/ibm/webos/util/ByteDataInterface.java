/*
 * Wraps a caller-supplied byte array as a DataInterface: size, writing and reading go straight to
 * that array, and the content type is always the same fixed string.
 */
package com.ibm.webos.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class ByteDataInterface implements DataInterface {
    byte[] buf;
    
    public ByteDataInterface(byte[] buf) {
        this.buf = buf;
    }
    
    public int size() {
        return buf.length;
    }
    
    public void toOutputStream(OutputStream out) throws IOException {
        out.write(buf);
    }
    
    public Reader getReader() {
        return new InputStreamReader(new ByteArrayInputStream(buf));
    }
    
    /**
     * Unlike the other accessors, this hands out a new array, so changes to the result leave the
     * wrapped bytes untouched.
     */
    public byte[] getBytesCopy() {
        byte[] ret = new byte[size()];
        System.arraycopy(buf, 0, ret, 0, size());
        return ret;
    }
    
    public String getContentType() {
        return "application/x-content";
    }
}
