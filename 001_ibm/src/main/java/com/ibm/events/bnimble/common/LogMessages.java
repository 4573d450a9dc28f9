/*
 * Holds shared log message text as string constants, grouped by area: pluggable start-up and
 * shutdown, networking, HTTP headers, XML, IO, URLs, configuration, regular expressions,
 * HttpClient, delivery and thread coordination. Texts with indexed placeholders such as {0} and
 * {1} expect arguments filled in by position at logging time, and the plain ones take none.
 * Several errors come in pairs: an entry with arguments and an argument-free counterpart. Most
 * fields are compile-time constants, so their values are copied into the classes that use them;
 * the two disk permission messages are instead computed when the interface is initialized.
 */
package com.ibm.events.bnimble.common;

/**
 * This interface contains various constants that can span multiple functional areas
 * These items are generally common functions such as pluggable initialize/shutdown
 */
public interface LogMessages
{
    //Common pluggable log messages
    public static final String PLUGGABLE_SHUTDOWN_START_LOG_MESSAGE = "{0} Shutdown started.";
    public static final String PLUGGABLE_SHUTDOWN_FINISH_LOG_MESSAGE = "{0} Shutdown completed.";
    public static final String PLUGGABLE_INITIALIZATION_FINISH_LOG_MESSAGE = "{0} Initialization completed.";
    public static final String PLUGGABLE_INITIALIZATION_START_LOG_MESSAGE = "{0} Initialization started.";

    //Common static stuff
    public static final String OBJECT_SENT_TO_URL_LOG_MESSAGE = "{0} sent to {1}.";

    //Pluggable Error Messages                
    public static final String UNKNOWN_HOST_EXCEPTION_LOG_MESSAGE = "Unable to resolve host.";
    public static final String STRING_OUT_OF_BOUNDS_EXCEPTION_LOG_MESSAGE = "String had an out of bounds operation occur.";
    /**
     * Same text as UNKNOWN_HOST_EXCEPTION_LOG_MESSAGE, but {0} names the host that failed to
     * resolve.
     */
    public static final String UNKNOWN_HOST_LOG_MESSAGE = "Unable to resolve host {0}.";
    public static final String ENCODING_EXCEPTION_LOG_MESSAGE = "Unsupported Encoding.";
    /**
     * {0} identifies the object whose send failed.
     */
    public static final String FAILURE_SENDING_OBJECT_LOG_MESSAGE = "Failure sending object {0}.";
                    
    //Pluggable initialzation and shutdown messages
    public static final String SHUTDOWN_INTERRUPTION_LOG_MESSAGE = "Shutdown thread interrupted while waiting for pluggable shutdown completion.  Exiting abnormally.";

    //HTTP protocol errors
    public static final String HEADER_VALUE_MISMATCH_LOG_MESSAGE = "Header {0} contained a value of {1}. Request contained a value of {2}.";
    /**
     * {0} is the header name and {1} the value that could not be parsed; the next entry is the
     * argument-free form.
     */
    public static final String MALFORMED_HEADER_LOG_MESSAGE = "Header {0} contained malformed header value {1}.";
    public static final String MALFORMED_HEADER_EXCEPTION_LOG_MESSAGE = "Error parsing response header.";

    //XML errors
    public static final String SAX_ERROR_LOG_MESSAGE = "Error Configuring XML Parser or Error Parsing XML: {0}";
    /**
     * Argument-free counterpart of SAX_ERROR_LOG_MESSAGE, which takes the error text as {0}.
     */
    public static final String SAX_EXCEPTION_LOG_MESSAGE = "Exception occurred while creating XML Parser or Parsing XML.";

    //IO errors
    public static final String IO_EXCEPTION_LOG_MESSAGE = "Exception occurred during an IOStream operation.";
    /**
     * {0} is the error and {1} the stream; IO_EXCEPTION_LOG_MESSAGE above is the plain form.
     */
    public static final String IO_ERROR_LOG_MESSAGE = "Error {0} occurred during an Input/Output operation on stream: {1}.";    
    public static final String LISTING_PERMISSIONS_LOG_MESSAGE = "File Permissions did not allow a listing of directory: {0}.";
    public static final String CANONICAL_ROOT_ERROR_LOG_MESSAGE = "Error {0} getting canonical path for {1}.";
    public static final String MALFORMED_COMMAND_EXCEPTION_LOG_MESSAGE = "Malformed command received.";
    public static final String STREAM_CLOSING_ERROR_LOG_MESSAGE = "Error occurred while closing stream: {0}.";
    public static final String STREAM_CLOSING_EXCEPTION_LOG_MESSAGE = "Exception occurred while closing an IO stream.";
    
    //Protocol errors
    public static final String MALFORMED_URL_ERROR_LOG_MESSAGE = "Error occurred while creating URL: {0}.";
    public static final String MALFORMED_URL_EXCEPTION_LOG_MESSAGE = "Malformed URL submitted for creation.";
    
    //Initialization errors
    public static final String FATAL_MISSING_OR_INVALID_CONFIG_VALUE_LOG_MESSAGE = "{0} must be specified and be valid. Operation cannot continue.";
    /**
     * {0} in this and the next three messages is the disk object being checked.
     */
    public static final String DISK_OBJECT_DOES_NOT_EXIST_LOG_MESSAGE = "Disk Object {0} does not exist.";
    public static final String DISK_OBJECT_MUST_BE_A_DIRECTORY_LOG_MESSAGE = "Disk Object {0} must be of type directory.";
    /**
     * Built with StringBuffer from the user.name system property once, when the interface is
     * initialized, so it names the user the JVM had at that moment; a missing property appends the
     * text null. This is not a constant expression, so the value is read at run time rather than
     * copied into callers.
     */
    public static final String DISK_OBJECT_MUST_BE_READABLE_LOG_MESSAGE = 
        new StringBuffer("Disk Object {0} must be readable by user ").append(System.getProperty("user.name")).append(".").toString();
    public static final String DISK_OBJECT_MUST_BE_WRITABLE_LOG_MESSAGE = 
        new StringBuffer("Disk Object {0} must be writable by user ").append(System.getProperty("user.name")).append(".").toString();
    
    public static final String REGEX_SYNTAX_ERROR_LOG_MESSAGE = "Error occurred while compiling regular expression: {0}.";
    public static final String REGEX_SYNTAX_EXCEPTION_LOG_MESSAGE = "Error occurred while compiling regular expression.";
    
    /**
     * {0} is what was sent, {1} the destination and {2} the reason the server gave.
     */
    public static final String MALFORMED_REQUEST_UNABLE_TO_TRANSMIT_LOG_MESSAGE = "Unable to transmit {0} to {1}.  Server perminatly unable to fullfill request due to: {2}.";
    
    public static final String INTERRUPTED_EXCEPTION_LOG_MESSAGE = "Thead unexpectantly interrupted.";
    
    //HTTPClient Logging errors
    public static final String HTTP_CLIENT_EXCEPTION_LOG_MESSAGE = "HttpClient reported an exception: {0}.";
    /**
     * Plain form of the entry above, which carries the exception text as {0}.
     */
    public static final String HTTP_CLIENT_EXCEPTION_TRACE_LOG_MESSAGE = "HttpClient reported an exception.";
    public static final String HTTP_CLIENT_EXCEPTION_CAUSE_LOG_MESSAGE = "HttpClientException caused by: {0}.";
    public static final String HTTP_CLIENT_EXCEPTION_CAUSE_TRACE_LOG_MESSAGE = "HttpClientException cause:";
    
    //Host responding messages
    public static final String HOST_RESPONDING_STATUS_CHANGE_LOG_MESSAGE = "Host responding status change for [{2}] {0}.  New value is: {1}.";
    
    //Transmission failure messages
    public static final String ERROR_TRANSMITTING_CONTENT_LOG_MESSAGE = "Error \"{3}\" occurred during transmition of \"{0}\"({1}) to \"{2}\".";
    /**
     * {0} and {1} describe the content, written as {0}({1}), and {2} is the destination it never
     * reached.
     */
    public static final String CONTENT_LOST_DUE_TO_SHUTDOWN_LOG_MESSAGE = "Content accepted for delivery {0}({1}) was not delivered to {2} due to application shutdown.";
    
    
    public static final String ERROR_LOADING_NATIVE_LIBRARY_LOG_MESSAGE = "Unable to load required native library: {0}.";
    
    public static final String UNKNOWN_DIRECTIVE_CONFIGURATION_ERROR_LOG_MESSAGE = "Unknown configuration directive detected during initializing.  Pluggable will exit.";
    
    public static final String UNEXPECTED_THREAD_DEATH_LOG_MESSAGE = "Unexpected Thread Death occurred.";
    
    public static final String BROKEN_BARRIER_LOG_MESSAGE = "Thread rendevous barrier has been broken.";
    /**
     * Pairs with BROKEN_BARRIER_LOG_MESSAGE: that one is for a broken rendezvous, this one for a
     * timed-out wait.
     */
    public static final String BARRIER_TIMEOUT_LOG_MESSAGE = "Thread rendevous barrier timeout occurred.";
}
