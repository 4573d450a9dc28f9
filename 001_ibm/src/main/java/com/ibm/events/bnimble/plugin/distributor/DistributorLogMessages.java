/*
 * Holds the distributor's log text as MessageFormat patterns that java.util.logging fills from the
 * argument array passed with each log call, so {0} takes the first argument, {1} the second and so
 * on. Interface fields are implicitly public static final, so a class that implements this
 * interface can use these names without qualification. A single quote in any pattern is a
 * MessageFormat escape character and must be doubled to print.
 */
package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.LogMessages;

/**
 * Log messages context for this library.
 * Implemented to allow deployment without language translation if desired.
 */
public interface DistributorLogMessages extends LogMessages {
    /**
     * The site, host and comment pairs each take the tested value as {0} and the pattern it was
     * checked against as {1}; for example, arguments "a" and "b.*" give "a does not match pattern
     * b.* for acceptable sites."
     */
    public static final String SITE_MATCHES_LOG_MESSAGE = "{0} matches pattern {1} for acceptable sites.";
    public static final String NO_SITE_MATCH_LOG_MESSAGE = "{0} does not match pattern {1} for acceptable sites.";
    public static final String HOST_MATCHES_LOG_MESSAGE = "{0} matches pattern {1} for acceptable hosts.";
    public static final String NO_HOST_MATCH_LOG_MESSAGE = "{0} does not match pattern {1} for acceptable hosts.";
    public static final String COMMENT_MATCHES_LOG_MESSAGE = "{0} matches pattern {1} for acceptable comments.";
    public static final String NO_COMMENT_MATCH_LOG_MESSAGE = "{0} does not match pattern {1} for acceptable comments.";
    /**
     * {0} is the url that is either added to the matching set or found already in it.
     */
    public static final String ALLNODES_URL_ADDED_LOG_MESSAGE = "{0} added to matching url set.";
    public static final String ALLNODES_DUPLICATE_URL_LOG_MESSAGE = "{0} allready exists in matching url set.  Not adding duplicate.";
    public static final String ADDING_SPECIFIED_TARGETS_LOG_MESSAGE = "Adding configuration specified target-urls to distribution list.";
    public static final String ADDING_XML_TARGETS_LOG_MESSAGE = "Adding target-urls specified by XML configuration to distribution list.";
    public static final String ADDED_TARGET_LOG_MESSAGE = "Added {0} to distribution list.";
    /**
     * {0} is the target and {1} the reason text, and the pattern supplies the closing period after
     * it.
     */
    public static final String ERROR_ADDING_TARGET_LOG_MESSAGE = "Unable to add {0} to distribution list: {1}.";
    public static final String DISK_QUEUE_DIRECTORY_FILE_SIZE_LOG_MESSAGE =
        "{0} files found for re-queuing in {1}.";
    public static final String DISK_QUEUE_FILES_REQUEUED_LOG_MESSAGE =
        "Re-queued \"{0}\" files from stored disk content.";
    public static final String NO_QUEUE_FOR_DISK_CONTENT_LOG_MESSAGE =
        "Queue no longer exists for file \"{0}\".";
    public static final String UNABLE_TO_REQUEUE_ERROR_LOG_MESSAGE =
        "Unable to re-queue disk content object \"{0}\".";
    public static final String UNABLE_TO_DELETE_DISK_CONTENT_LOG_MESSAGE =
        "Unable to delete disk content object \"{0}\".  Deletion must occur manually.";
    public static final String XML_CONFIG_RELOAD_SUCCESS_LOG_MESSAGE =
        "XML configuration reload completed successfully";
    public static final String TARGET_REMOVE_SUCCESS_LOG_MESSAGE =
        "Target {0} removed from distribution list.";
    public static final String FLUSH_SUCCESSFULL_LOG_MESSAGE =
        "Memory queues successfully flushed to disk.";
    public static final String UNABLE_TO_FLUSH_EXCEPTION_LOG_MESSAGE =
        "Unable to flush memory queues to disk: {0}.";
    /**
     * Eight arguments, {0} through {7}, each fill one tab-indented line, so callers must pass them
     * in this order; a missing argument prints its placeholder unchanged, for example {7}.
     */
    public static final String CONTENT_OBJECT_ACCEPTED_LOG_MESSAGE = "Content Object Accepted for Distribution:"
        + "\n\tFilename: {0}"
        + "\n\tContent Length: {1}"
        + "\n\tContent ID: {2}"
        + "\n\tOriginator ID: {3}"
        + "\n\tSite: {4}"
        + "\n\tSequence Number: {5}"
        + "\n\tCompressed: {6}"
        + "\n\tModified Time: {7}";
    public static final String QUEUE_FULL_FORCED_INSERTION_LOG_MESSAGE =
        "Queue for target {0} reached maximum count for constrained " +
        "objects between check and insertion.  Insertion forced.";
    /**
     * Takes three arguments in order: the object that was not queued, its target and the cause.
     */
    public static final String ERROR_QUEING_CONTENT_TO_DISK_LOG_MESSAGE =
        "Error queing to disk.  {0} will not be queued for {1}" +
        " because of: {2}";
    public static final String QUEUE_CONSTRAINED_LOG_MESSAGE =
        "Queue for target {0} reached maximum allowable elements in memory.  {1} was not placed in queues.";
    public static final String UNKNOWN_TARGET_EXCEPTION_LOG_MESSAGE =
        "The specified target(s) did not exist: {0}.";
    public static final String CONTENT_OBJECT_WRITTEN_TO_DISK_DURING_SHUTDOWN_LOG_MESSAGE =
        "Content Object {0} has been written to disk during shutdown.";
    public static final String TRANSMISSION_THREAD_SHUTDOWN_TIMEOUT_LOG_MESSAGE =
        "Timeout occurred before thread shutdown completed for {0}.  "
            + "Operation will continue, but some threads may not be properly disposed.";
    /**
     * The thread number comes second in the argument array even though it prints first, and
     * {1,number,integer} formats it with the default locale's integer format, so ("t", 1500)
     * prints "Transmission thread [1,500] t created." in an English locale.
     */
    public static final String CONTENT_TRANSMISSION_THREAD_CREATED_LOG_MESSAGE =
        "Transmission thread [{1,number,integer}] {0} created.";
    public static final String CONTENT_SENT_LOG_MESSAGE = "\"{0}\" sent to \"{1}\".";
    public static final String TRANSMISSION_THREAD_QUEUE_TIMEOUT_SOCKET_CLOSE_LOG_MESSAGE =
        "Timeout occurred waiting for next Content Object for transmission.  "
            + "Closing socket for [{1,number,integer}] {0}.";
    /**
     * {0,number,integer} rounds a fractional timeout to a whole number, and 30000 prints as 30,000
     * in an English locale.
     */
    public static final String WAITING_FOR_TRANSMISSION_THREADS_SHUTDOWN_LOG_MESSAGE =
        "Waiting {0,number,integer} milliseconds for transmission thread(s) shutdown.";
    public static final String TRANSMISSION_THREADS_SHUTDOWN_START_LOG_MESSAGE =
        "Distributor shutdown requested.  Terminating tranmission threads.";
    public static final String TRANSMISSION_THREADS_GRACEFULL_SHUTDOWN_LOG_MESSAGE =
        "Transmission threads gracefully self terminated.";
    public static final String TRANSMISSION_THREADS_TIMEOUT_SHUTDOWN_LOG_MESSAGE =
        "Transmission threads did not self terminate in {0,number,integer} milliseconds.  "
            + "JVM will exit manually.  Content may be lost.";
    public static final String DISK_CONTENT_OBJECT_SUCCESSFULLY_WRITTEN =
        "{0} successfully stored on disk in file {1}.";
    public static final String CHECKING_QUEUE_FOR_CONTENT_OBJECTS_IN_MEMORY =
        "Migrating all content objects stored in memory for {0} to disk.";
    /**
     * {1,number,integer} is the count of migrated objects, so a count of zero prints "0 object(s)
     * migrated."
     */
    public static final String FINISHED_CHECKING_QUEUE_FOR_CONTENT_OBJECTS_IN_MEMORY =
        "Finished migrating all content objects stored in memory on queue for " +
        "{0} to disk.  {1,number,integer} object(s) migrated.";
    public static final String REASON_PHRASE_NOT_PROVIDED =
        "Unknown:  Server did not provide an HTTP Reason Phrase.";
    public static final String NO_XML_MATCHES_LOG_STRING =
        "No host matched the submitted parameters for dynamic " +
        "endpoint configuration for Distributor.";
    /**
     * Here the thread number is {0} and the endpoint is {1}, the reverse of the thread-created and
     * socket-close messages, so callers must order their arguments to match.
     */
    public static final String CONTENT_TRANSMISSION_THREAD_EXIT_LOG_MESSAGE =
        "Transmission thread {0,number,integer} for endpoint {1} has exited.";

}
