package com.ibm.webos.filemgr;

import java.io.IOException;

/** RuntimeException thrown when a file manager finds its file or a request on it invalid.
 *  It is unchecked because the file managers throw it from methods that declare only
 *  IOException, and callers catch it after IOException. */
public class FileManagerException extends RuntimeException {

    /** Constructor with a String s describing the problem */
    public FileManagerException(String s) {
        super(s);
    }

} // End of class FileManagerException
