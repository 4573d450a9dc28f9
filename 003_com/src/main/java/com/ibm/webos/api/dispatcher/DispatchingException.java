package com.ibm.webos.api.dispatcher;

/** 
 * Exception used when there is a problem dispatching a request to a SelfDispatching object
 */

public class DispatchingException extends Exception {

    /**
     * Create the exception.
     *
     * @param err Error text
     */
    public DispatchingException(String err) {
        // Only the error text is carried; no cause exception is attached.
        super(err);
    }
}
