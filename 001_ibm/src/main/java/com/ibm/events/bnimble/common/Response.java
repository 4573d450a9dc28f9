/*
 * Immutable value pairing an HTTP status code and reply text with a log entry and the level to log
 * it at. The constructor stores the four values, and the getters hand them back unchanged. The
 * constructor and the two HTTP getters trace entry and exit at FINER; the log getters do not.
 */
package com.ibm.events.bnimble.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Response
{  
    /**
     * Passed as the source class name in every entering and exiting trace record.
     */
    private static final String THIS_CLASS_NAME = "Response";
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.common.Response");
    
    /**
     * HTTP Response string to be sent back to client.   
     */
    private final String httpResponseString;

    /**
     * What to write to log.   
     */
    private final String logEntry;
    
    /**
     * HTTP Response code to be sent back to client.   
     */
    private final int httpResponse;

    /**
     * Level of the log message.   
     */
    private final Level logLevel;
        
    public int getHttpResponse()
    {
        // The isLoggable guard skips building a trace record when FINER is off.
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "getHttpResponse");
        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "getHttpResponse");
        return httpResponse;
    }
    
    /**
     * No checks are made; null or any int is stored as given.
     */
    public Response(final int httpResponse,
                    final String httpResponseString,
                    final String logEntry,
                    final Level logLevel)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "Response");
        
        this.httpResponse = httpResponse;
        this.httpResponseString = httpResponseString;
        this.logEntry = logEntry;
        this.logLevel = logLevel;
        
        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "Response");             
    }
    
    public String getHttpResponseString()
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "getHttpResponseString");
        // The returned string is passed as the traced result, so FINER output shows the reply
        // text.
        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "getHttpResponseString", httpResponseString);
        return httpResponseString;
    }
    
    /**
     * Untraced, unlike the two HTTP getters.
     */
    public Level getLogLevel()
    {
        return logLevel;
    }
    
    public String getLogEntry()
    {
        return logEntry;
    }
}
