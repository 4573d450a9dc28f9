/*
 * Exception message templates whose {0}, {1} and {2} placeholders take the offending value, the
 * directive or stream that named it, and a cause.
 */
package com.ibm.events.bnimble.common;

public interface ExceptionMessages {
   
   String MISSING_OR_INVALID_CONFIG_VALUE_EXCEPTION_MESSAGE = "{0} must be specified and valid.";
   String SPECIFIED_FILE_DOES_NOT_EXIST_EXCEPTION_MESSAGE = "Disk Object ({0}) specified by {1} must exist.";
   /**
    * user.name is read once, when these constants are initialised, so the message always names the
    * user the JVM ran as at that point.
    */
   String SPECIFIED_DISK_OBJECT_MUST_BE_READABLE_EXCEPTION_MESSAGE = "Disk Object ({0}) specified by {1} must be readable by user (" + System.getProperty("user.name") + ").";
   String SPECIFIED_DISK_OBJECT_MUST_BE_WRITABLE_EXCEPTION_MESSAGE = "Disk Object ({0}) specified by {1} must be writable by user (" + System.getProperty("user.name") + ").";
   String SPECIFIED_DISK_OBJECT_MUST_BE_DIRECTORY_EXCEPTION_MESSAGE = "Disk Object ({0}) specified by {1} must be of type directory.";
   String REGEX_SYNTAX_EXCEPTION_MESSAGE = "Pattern {0} specified by {1} cannot be compiled because of {2}.";
   String SAX_EXCEPTION_MESSAGE = "Error Configuring XML Parser or Error Parsing XML: {0}";
   String UNKNOWN_HOST_EXCEPTION_MESSAGE = "Error resolving host {0}";
   String IO_EXCEPTION_MESSAGE = "Input/Output error occured on stream {0}: {1}";
   String IO_EXCEPTION_FILE_OPERATION_MESSAGE = "Input/output error occured during file operation on {0}:{1}.";
   String ERROR_LOADING_NATIVE_LIBRARY_EXCEPTION_MESSAGE = "Error loading required native library: {0}";
   String SYMLINK_NOT_ALLOWED_EXCEPTION_MESSAGE = "{0} must not be a symlink.";
   /**
    * Has no placeholders, so it takes no arguments.
    */
   String UNKNOWN_CONFIG_DIRECTIVE_EXCEPTION_MESSSAGE = "Unknown configuration directive.";
   
}
