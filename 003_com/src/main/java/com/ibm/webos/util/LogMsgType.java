package com.ibm.webos.util;

/**
 * Message type bits for logging.  Not all of these general
 * bit mappings will be used for every one.  They provide a good description
 * of the meanings of the fields.
 *
 */
public interface LogMsgType {
    /** No Log Types set - turns off all messaging */
    public static final long TYPE_NONE = 0x00000000;
    /** All Log Types */
    public static final long TYPE_ALL = 0xffffffffffffffffL;
    
    /** Standard information message */
    public static final long TYPE_INFO = 0x0000000000000001;
    /** Standard information message */
    public static final long TYPE_INFORMATION = 0x0000000000000001;
    /** Report a condition that has occurred, may or may not have an effect
        on operations, but should be known, especially for forsnics and
        support investigations. */
    public static final long TYPE_WARN = 0x0000000000000002;
    /** Report a condition that has occurred, may or may not have an effect
        on operations, but should be known, especially for forsnics and
        support investigations. */
    public static final long TYPE_WARNING = 0x0000000000000002;
    /** An error condition for which some actions occurred or not.
        e.g. null data was encountered and not used.
        Abnormal return codes may be examples, not necessarily.
        This is in contrast to severe errors that may result 
        in the program terminating abnormally or producing incorrect data.
        These would be logged as fatal errors. */ 
    public static final long TYPE_ERR = 0x0000000000000004;
    /** An error condition for which some actions occurred or not.
        e.g. null data was encountered and not used.
        Abnormal return codes may be examples, not necessarily.
        This is in contrast to severe errors that may result 
        in the program terminating abnormally or producing incorrect data.
        These would be logged as fatal errors. */ 
    public static final long TYPE_ERROR = 0x0000000000000004;
    /** A serious error condition from which the application cannot
        recover and should terminate processing */
    public static final long TYPE_FATAL = 0x0000000000000008;
    /** Mask for default types for general information/errors */
    public static final long TYPE_DEFAULT_MESSAGE = 0x000000000000000f;
    
    /** Enter/exit of an API */
    public static final long TYPE_API = 0x0000000000000010;
    /** Enter/exit of an event callback routine */
    public static final long TYPE_CALLBACK = 0x0000000000000020;
    /** Enter/exit of a routine */
    public static final long TYPE_ENTRY_EXIT = 0x0000000000000040;
    /** Data related to an error */
    public static final long TYPE_ERROR_EXC = 0x0000000000000080;
    /** Miscellaneous data */
    public static final long TYPE_MISC_DATA = 0x0000000000000100;
    /** Creation of an object */
    public static final long TYPE_OBJ_CREATE = 0x0000000000000200;
    /** Deletetion of an object */
    public static final long TYPE_OBJ_DELETE = 0x0000000000000400;
    /** Entry-Exit info specific to private routines */
    public static final long TYPE_PRIVATE = 0x0000000000000800;
    /** Entry-Exit info specific to public routines */
    public static final long TYPE_PUBLIC = 0x0000000000001000;
    /** Entry-Exit info related to internal static/internal routines */
    public static final long TYPE_STATIC = 0x0000000000002000;
    /** Miscellaneous Services */
    public static final long TYPE_SVC = 0x0000000000004000;
    /** Performance info, counters, timings, etc.
        Intended for performance runs and measurement of routines.
        Overhead may be high. */
    public static final long TYPE_PERF = 0x0000000000008000;
    /** Level 1 of 3 for debugging messages.  Implies low-volume messages.
        Implies high level information on calls, etc.
        Intended to allow varying amounts of text logging. */
    public static final long TYPE_LEVEL1 = 0x0000000000010000;
    /** Level 2 of 3 for debugging messages.  Implies medium-volume messages.
        Implies text information on data, stack, arguments, etc.
        Intended to allow varying amounts of text logging. */
    public static final long TYPE_LEVEL2 = 0x0000000000020000;
    /** Level 3 of 3 for debugging messages.  Implies high-volume messages.
        Implies data dumps, hex-format, detailed stack information,
        Intended to allow varying amounts of text logging. */
    public static final long TYPE_LEVEL3 = 0x0000000000040000;
    /** Mask for default trace types */
    public static final long TYPE_DEFAULT_TRACE = 0x0000000000007ff0;
    
    /** pluggable interface messages */
    public static final long TYPE_PLUGGABLE = 0x0000000001000000;
    /** Mask for all entries which should _always_ be logged */
    public static final long TYPE_ALWAYS = 0xfffffffffeffffffL;
    
    /** command interface messages */
    public static final long TYPE_COMMAND = 0x0000000002000000;
    /** message handling within servers reserved for use by services that handle
        messages through standardized paths.  For a client, this section of the
        logging mask is reserved for display related messages.  Network and
        routing classes under the client root must be reserved. */
    public static final long TYPE_HANDLER = 0x0000000004000000;
    /** Http to Discrete TCPIP messages */
    public static final long TYPE_HTOD = 0x0000000010000000;
    /** File management - interface to file storage, processing, etc */
    public static final long TYPE_FILEMGR = 0x0000000020000000;
    /** History Data Guru messages - interface to db storage, processing, etc */
    public static final long TYPE_ODG = 0x0000000040000000;
    /** UpdateSink update messages - interface to file storage, processing, etc */
    public static final long TYPE_UPDATESINK = 0x0000000080000000L;
    /** File subscription and publish - interface to file storage, processing, etc */
    public static final long TYPE_PUBLISH = 0x0000000100000000L;
    /** Config messages - interface to configuration code */
    public static final long TYPE_CONFIG = 0x0000000200000000L;
    /** Send/receive of acknowledgement messages */
    public static final long TYPE_ACKMSG = 0x0000000400000000L;
    /** Web server messages - interface to web server code */
    public static final long TYPE_WEBSERVER = 0x0000000800000000L;
    /** Web server html assembly messages - interface to web server code */
    public static final long TYPE_ASSEMBLE = 0x0000001000000000L;
    /** Keep-alive messages */
    public static final long TYPE_KEEPALIVE = 0x0000002000000000L;
    /** Entry-Exit info for defer logic */
    public static final long TYPE_DEFER = 0x0000004000000000L;
    
    /** Extension type.
        Will be added to this files as need.
        These are masked as TYPE_ALWAYS and can be set based on need for 
        specific messages.  These are meant for easy _harmless_ addition for
        all fields when needed. */
    public static final long TYPE_EXTENSION00 = 0x0000010000000000L;
    /**
     * Each extension type is a single bit, rising by one from bit 40 for TYPE_EXTENSION00. The L
     * suffix is required, since without it a hex literal above 0x7fffffff would be an int.
     */
    public static final long TYPE_EXTENSION01 = 0x0000020000000000L;
    public static final long TYPE_EXTENSION02 = 0x0000040000000000L;
    public static final long TYPE_EXTENSION03 = 0x0000080000000000L;
    public static final long TYPE_EXTENSION04 = 0x0000100000000000L;
    public static final long TYPE_EXTENSION05 = 0x0000200000000000L;
    public static final long TYPE_EXTENSION06 = 0x0000400000000000L;
    public static final long TYPE_EXTENSION07 = 0x0000800000000000L;
    /**
     * TYPE_EXTENSION08 is bit 48, the first bit above 48 bits. TYPE_ALWAYS clears only bit 24,
     * TYPE_PLUGGABLE, so every extension bit is included in it.
     */
    public static final long TYPE_EXTENSION08 = 0x0001000000000000L;
    public static final long TYPE_EXTENSION09 = 0x0002000000000000L;
    public static final long TYPE_EXTENSION10 = 0x0004000000000000L;
    public static final long TYPE_EXTENSION11 = 0x0008000000000000L;
    public static final long TYPE_EXTENSION12 = 0x0010000000000000L;
    public static final long TYPE_EXTENSION13 = 0x0020000000000000L;
    public static final long TYPE_EXTENSION14 = 0x0040000000000000L;
    /**
     * TYPE_EXTENSION15 is bit 55, and bits 56 to 63 remain unassigned. Bits 19-23, 27 and 39 are
     * also unused, while TYPE_INFORMATION, TYPE_WARNING and TYPE_ERR share bits with their
     * short-named aliases.
     */
    public static final long TYPE_EXTENSION15 = 0x0080000000000000L;
}
