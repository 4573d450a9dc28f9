package com.ibm.webos.filemgr;

/** RuntimeException whenever there is an exception with HashtableOnDisk */
public class HashtableOnDiskException extends RuntimeException {

    //-------------------------------------
    //- MEMBERS
    //------------------------------------ 
    
    /** The original exception that was thrown by HashtableOnDisk */
    private Exception wrapped_exception;
    
    //-------------------------------------
    //- CONSTRUCTORS
    //-------------------------------------
    
    /** Constructor with a String s */
    public HashtableOnDiskException(String s) {
        super(s);
    }
    
    /** Constructor with s and wrapped, the original exception that was caught by HashtableOnDisk */
    public HashtableOnDiskException(String s, Exception wrapped) {
        super(s);
        // wrapped is kept only in wrapped_exception and is not passed as cause, so getCause()
        // returns null. Being unchecked, this need not be caught even where declared.
        wrapped_exception = wrapped;
    }
    
    //---------------------------------
    //- ACCESSORS
    //---------------------------------
    
    /** Return the wrapped exception caught by HashtableOnDisk */
    public Exception getWrappedException() { return wrapped_exception; }
    
} // End of class HashtableOnDiskException
