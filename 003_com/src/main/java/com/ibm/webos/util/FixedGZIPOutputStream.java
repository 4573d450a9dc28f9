package com.ibm.webos.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP output stream which also releases its deflater when closed.
 */
public class FixedGZIPOutputStream extends GZIPOutputStream {
    /**
     * Create a stream with a 512 byte buffer.
     * 
     * @param os the output stream
     * @exception IOException on write errors of header
     */
    public FixedGZIPOutputStream(OutputStream os) throws IOException {
        super(os, 512);
    }
    
    /**
     * Finishes output and closes the stream.
     */
    public void close() throws IOException{
        super.close();
        // Ending the deflater must follow super.close(), because finishing the stream still
        // compresses through it; afterwards its native memory is released.
        def.end();
    }
}
