/*
 * Shared, prebuilt Response values that the rest of the program returns for each outcome. Each
 * pairs a status code from HttpURLConnection with short reply text for the client, plus a log
 * entry and level. Only the log entries contain placeholders such as {0}; the reply texts are
 * fixed. The constants are created once when the interface is initialized and then reused, which
 * works because Response fields are final.
 */
package com.ibm.events.bnimble.common;

import java.net.HttpURLConnection;
import java.util.logging.Level;

public interface Responses
{
    //HTTP Response objects sent back to HTTP Server
    public static final Response OK = new Response(HttpURLConnection.HTTP_OK, 
                                                   "OK", 
                                                   "OK",
                                                   Level.FINE);

    /**
     * 202, also logged at FINE.
     */
    public static final Response ACCEPTED = new Response(HttpURLConnection.HTTP_ACCEPTED, 
                                                         "Accepted", 
                                                         "Accepted",
                                                         Level.FINE);
    
    /**
     * 403; {0} in the log entry names the object whose access was refused.
     */
    public static final Response FORBIDDEN = new Response(HttpURLConnection.HTTP_FORBIDDEN,
                                                          "Access is forbidden",
                                                          "Access to object {0} is forbidden.",
                                                          Level.SEVERE);
    
    /**
     * 404; {0} names the object that was not found.
     */
    public static final Response NOT_FOUND = new Response(HttpURLConnection.HTTP_NOT_FOUND,
                                                          "Object not found",
                                                          "Object {0} not found.",
                                                          Level.SEVERE);
    
    /**
     * This and the 400 responses that follow all send the same reply text, Bad Request, so a
     * client sees only the code, and the cause appears only in the log entry.
     */
    public static final Response BAD_REQUEST_NO_CONTENT = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                       "Bad Request",
                                                                       "Bad Request: Request contained no content.",
                                                                       Level.SEVERE);
    
    /**
     * {0} lists the targets that do not exist.
     */
    public static final Response BAD_REQUEST_INVALID_TARGETS = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                            "Bad Request",
                                                                            "Bad Request: Target(s) {0} does not exist.",
                                                                            Level.SEVERE);    
    
    /**
     * {0} names the target that already exists.
     */
    public static final Response BAD_REQUEST_TARGET_ALREADY_EXISTS = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                                    "Bad Request",
                                                                                    "Bad Request: Target {0} already exists.",
                                                                                    Level.SEVERE);
    
    public static final Response BAD_REQUEST_MALFORMED_URL = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                          "Bad Request",
                                                                          "Bad Request: URL {0} is not properly formed.",
                                                                          Level.SEVERE);    
    
    /**
     * {0} is the URL that lacks a port.
     */
    public static final Response BAD_REQUEST_MALFORMED_URL_MISSING_PORT = 
        new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                     "Bad Request",
                     "Bad Request: URL {0} is missing port.",
                     Level.SEVERE);
    
    /**
     * Client-side 400 for an unresolvable host in a submitted URL, unlike
     * BAD_GATEWAY_UNKNOWN_HOST, which reports 502.
     */
    public static final Response BAD_REQUEST_UNKNOWN_HOST = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                         "Bad Request",
                                                                         "Bad Request: Host in URL {0} cannot be resolved.",
                                                                         Level.SEVERE);        
    
    public static final Response BAD_REQUEST_NO_URI = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                   "Bad Request",
                                                                   "Bad Request: Request does not have a uri specifying object name.",
                                                                   Level.SEVERE);
    
    /**
     * {0} names the header whose value disagrees with the request.
     */
    public static final Response BAD_REQUEST_HEADER_VALUE_MISMATCH = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                                  "Bad Request",
                                                                                  "Bad Request: Header {0} specifies a value that does not match sent request.",
                                                                                  Level.SEVERE);
        
    public static final Response BAD_REQUEST_MALFORMED_COMMAND = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                              "Bad Request",
                                                                              "Bad Request: Malformed Command Sent.",
                                                                              Level.SEVERE);
    
    public static final Response BAD_REQUEST_INVALID_COMMAND = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                            "Bad Request",
                                                                            "Bad Request: Invalid/Unknown command sent {0}.",
                                                                            Level.SEVERE);
    
    /**
     * {0} names the missing header.
     */
    public static final Response BAD_REQUEST_MISSING_HEADER = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                           "Bad Request",
                                                                           "Bad Request: Request does not contain a required header {0}.",
                                                                           Level.SEVERE);
    
    /**
     * {0} names the operation that is not configured.
     */
    public static final Response BAD_REQUEST_NOT_CONFIGURED = new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                                                                           "Bad Request",
                                                                           "Bad Request: Not configured for {0} operation.",
                                                                           Level.SEVERE);
    
    /**
     * Two placeholders: {0} is the header and {1} its malformed value.
     */
    public static final Response BAD_REQUEST_MALFORMED_HEADER_VALUE = 
        new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                     "Bad Request",
                     "Bad Request: Request contains a required header {0} with a malformed value {1}.",
                     Level.SEVERE);
    
    /**
     * 401; the log entry wraps its single argument {0} in fixed text.
     */
    public static final Response NOT_AUTHORIZED = new Response(HttpURLConnection.HTTP_UNAUTHORIZED,
                                                               "Unauthorized",
                                                               "Unauthorized:  {0}.",
                                                               Level.SEVERE);
                
    /**
     * 411, sent when Content-Length is absent; a present but wrong length uses
     * CLIENT_ERROR_CONTENT_LENGTH_MISMATCH instead.
     */
    public static final Response LENGTH_REQUIRED = new Response(HttpURLConnection.HTTP_LENGTH_REQUIRED,
                                                                "Length Required",
                                                                "Request does not contain a required header Content-Length.",
                                                                Level.SEVERE);
    
    /**
     * 504, used when shutdown arrives before an object could be proxied.
     */
    public static final Response GATEWAY_TIMEOUT_SHUTDOWN = new Response(HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                                                                         "Gateway Timeout",
                                                                         "Gateway Timout: Unable to proxy object before server shutdown.",
                                                                         Level.SEVERE);
    
    /**
     * 502; {0} names the host that could not be resolved.
     */
    public static final Response BAD_GATEWAY_UNKNOWN_HOST = new Response(HttpURLConnection.HTTP_BAD_GATEWAY,
                                                                         "Bad Gateway",
                                                                         "Bad Gateway: Unable to resolve host {0}.",
                                                                         Level.SEVERE);    
    
    /**
     * This and the other 500 responses share the reply text Server Error, so only the log entry
     * tells them apart.
     */
    public static final Response SERVER_ERROR_ENCODING = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                      "Server Error",
                                                                      "Server Error: Unsupported encoding for system.",
                                                                      Level.SEVERE);
    
    public static final Response SERVER_ERROR_UNSUPPORTED_CONTENT_ENCODING = 
        new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                     "Server Error",
                     "Server Error: Unsupported content encoding.",
                     Level.SEVERE);
    
    /**
     * Uses 400 with its own reply text, unlike the other 400s, so a client can tell a length
     * mismatch from them.
     */
    public static final Response CLIENT_ERROR_CONTENT_LENGTH_MISMATCH = 
        new Response(HttpURLConnection.HTTP_BAD_REQUEST,
                     "Content Length Mismatch",
                     "Error: Length of content sent does not match value of Content-Length header.",
                     Level.SEVERE);
    
    /**
     * {0} is the local file and {1} the error met while reading it.
     */
    public static final Response SERVER_ERROR_FILE_READ = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                       "Server Error",
                                                                       "Server Error: Error reading local file {0}: {1}.",
                                                                       Level.SEVERE);    
    
    /**
     * {0} is the local file and {1} the XML parse error.
     */
    public static final Response SERVER_XML_PARSE_ERROR = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                      "Server Error",
                                                                      "Server Error: Error parsing xml of local file {0}: {1}.",
                                                                      Level.SEVERE);    
    
    /**
     * {0} carries the error raised while flushing queues to disk.
     */
    public static final Response SERVER_ERROR_QUEUE_FLUSH = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                         "Server Error",
                                                                         "Server Error: Error flushing memory queues to disk: {0}.",
                                                                         Level.SEVERE);    

    /**
     * This and the next two share 503 but log at different levels: SEVERE for full queues, INFO
     * for shutdown and WARNING for concurrent requests or shutdown.
     */
    public static final Response SERVER_BUSY_QUEUE_FULL = new Response(HttpURLConnection.HTTP_UNAVAILABLE,
                                                                       "Server Busy",
                                                                       "Server Busy:  Memory queue(s) full for target(s).",
                                                                       Level.SEVERE);    
    
    public static final Response SHUTDOWN_IN_PROGRESS = new Response(HttpURLConnection.HTTP_UNAVAILABLE,
                                                                     "Service Unavailable",
                                                                     "Service Unavailable: Server shutdown in progress.",
                                                                     Level.INFO);
    
    public static final Response REQUEST_OR_SHUTDOWN_IN_PROGRESS = new Response(HttpURLConnection.HTTP_UNAVAILABLE,
                                                                                "Service Unavailable",
                                                                                "Service Unavailable: Concurrent requests not allowed/Shutdown in progress.",
                                                                                Level.WARNING);
    
    /**
     * 500 with no placeholder; the log does not name the file that could not be created.
     */
    public static final Response SERVER_ERROR_LOCAL_FILE_CREATION = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                                 "Server Error",
                                                                                 "Server Error:  Error creating required local file needed to complete request.",
                                                                                 Level.SEVERE);    
    
    public static final Response SERVER_ERROR_READING_CONTENT = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                             "Server Error",
                                                                             "Server Error:  Error reading content needed to complete request.",
                                                                             Level.SEVERE);    
    
}
