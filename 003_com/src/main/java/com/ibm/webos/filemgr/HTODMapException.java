package com.ibm.webos.filemgr;

/** RuntimeException to be thrown if an error in HTODMap occurs */
class HTODMapException extends RuntimeException {
    
    //----------------------------------
    //- MEMBERS
    //----------------------------------
    
    /** The exception that was caught by HTODMap */
    Exception originalException;
    
    //----------------------------------
    //- CONSTRUCTORS
    //----------------------------------
    
    /** Empty constructor */
    HTODMapException() {
        super();
    }
    
    /** Constructor that takes a string m */
    HTODMapException( String m ) {
        // originalException stays null with this constructor.
        super(m);
    }
    
    /** Constructor that takes e, the exception caught by HTODMap */
    HTODMapException( Exception e ) {
        super();
        // e is not passed to super, so getCause() and getMessage() return null; read it through
        // getOriginalException.
        originalException = e;
    }
    
    //---------------------------------
    //- ACCESSORS
    //---------------------------------
    
    /** Return the original exception that was caught */
    Exception getOriginalException() { return originalException; } 
    
} // End of Class HTODMapException
