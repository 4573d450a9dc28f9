/*
 * Common view of a sized block of data that can be written out, read as characters or copied.
 */
package com.ibm.webos.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

public interface DataInterface {
    int size();
    
    void toOutputStream(OutputStream out) throws IOException;
    
    Reader getReader();
    
    byte[] getBytesCopy();
    
    String getContentType();
}
