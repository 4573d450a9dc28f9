/*
 * Holds the endpoint's log text as MessageFormat patterns that are filled by position from the
 * argument array of each log call; StageableContentRenamer implements this interface so it can use
 * these names without qualification for its thread-creation, rename-result and exit messages.
 */
package com.ibm.events.bnimble.plugin.endpoint;

import com.ibm.events.bnimble.common.LogMessages;

/**
 * Log messages context for this library.
 * Implemented to allow deployment without language translation if desired.
 */
public interface EndPointLogMessages extends LogMessages {

    public static final String THREAD_CAPACITY_REACHED_LOG_MESSAGE =
        "Maximum content renamer thread capacity ({0,number,integer}) " +
        "reached.  Removing all content renamer threads.";

    public static final String QUEUE_REMOVED_CAPACITY_CONSTRIANTS_LOG_MESSAGE =
        "Removing queue due to capacity contraints for originator \"{0}\".";

    public static final String POISON_PLACED_ON_QUEUE_LOG_MESSAGE =
        "Poison placed on queue for originator \"{0}\".";

    public static final String QUEUE_FULL_NO_POISON_LOG_MESSAGE =
        "Queue Full.  Unable to place poison on queue for originator \"{0}\".";

    public static final String STAGE_FILE_CREATION_ERROR_LOG_MESSAGE =
        "Error creating staging file: \"{0}\".";

    public static final String FILE_DELETION_ERROR_LOG_MESSAGE =
        "Unable to delete (clean up) temporary file \"{0}\".";

    /**
     * Nine arguments, {0} through {8}; {2} is followed by the word bytes, so the content length
     * argument should be the bare number.
     */
    public static final String CONTENT_OBJECT_ACCEPTED_LOG_MESSAGE =
        "Content Object Staged:" +
        "\n\tFilename: {0}" +
        "\n\tStaging Filename: {1}" +
        "\n\tContent Length: {2} bytes" +
        "\n\tContent ID: {3}" +
        "\n\tOriginator ID: {4}" +
        "\n\tSite: {5}" +
        "\n\tSequence Number: {6}" +
        "\n\tCompressed: {7}" +
        "\n\tModified Time: {8}";

    public static final String CONTENT_OBJECT_WRITTEN_LOG_MESSAGE =
        "Content Object Written:" +
        "\n\tFilename: {0}" +
        "\n\tContent Length: {1}" +
        "\n\tContent ID: {2}" +
        "\n\tOriginator ID: {3}" +
        "\n\tSite: {4}" +
        "\n\tSequence Number: {5}" +
        "\n\tCompressed: {6}" +
        "\n\tModified Time: {7}";

    public static final String DIRECTORY_CREATED_LOG_MESSAGE =
        "Created directory \"{0}\".";

    public static final String ERROR_CREATING_DIRECTORY_LOG_MESSAGE =
        "Unable to create directory \"{0}\".";

    /**
     * The rename thread passes the source, the destination and the content number as a Long; {2}
     * has no format type, so it uses the locale's general number format and 12345 prints as 12,345
     * in an English locale.
     */
    public static final String STAGING_OBJECT_SUCCESSFULLY_RENAMED =
        "Content staging file successfully renamed from \"{0}\" to \"{1}\".  Content Object number: {2}.";

    /**
     * Logged at SEVERE when the rename call returns false instead of throwing, with only the
     * source and destination as arguments.
     */
    public static final String INEXPLICABLE_RENAME_ERROR =
        "Unknown error occurred renaming staging file \"{0}\" to destination \"{1}\".";

    /**
     * {2} receives the exception's message and is logged at SEVERE, together with the fuller
     * exception message below.
     */
    public static final String RENAME_IO_ERROR_LOG_MESSAGE =
        "The following error occurred renaming staging file \"{0}\" to destination \"{1}\": {2}.";

    /**
     * Formatted beforehand with StringUtils.format, because the Logger.log overload that carries
     * the exception takes no parameter array.
     */
    public static final String RENAME_IO_ERROR_EXCEPTION_LOG_MESSAGE =
        "Excepiton occurred renaming staging file \"{0}\" to destination \"{1}\".";

    /**
     * {0} is the thread name passed to the renamer's constructor.
     */
    public static final String CREATED_NEW_STAGEABLE_CONTENT_THREAD_LOG_MESSAGE =
        "Created new stageable content rename thread for originator: {0}.";

    /**
     * {0} receives the name of the exiting rename thread.
     */
    public static final String CONTENT_RENAME_THREAD_EXITING_LOG_MESSAGE =
        "Content rename thread for queue \"{0}\" exiting.";

    public static final String QUEUE_CHECK_LOG_MESSAGE =
        "Checking to see if Queue for originiator \"{0}\" has timed-out: {1}.";
    
    public static final String ENQUEUE_RENAME_REQUEST_LOG_MESSAGE =
        "Staging object \"{0}\" placed on rename operation queue for originiator \"{1}\".";

    public static final String QUEUE_TIMEOUT_LOG_MESSAGE =
        "Queue for originiator \"{0}\" has timed-out and is being removed.";

    public static final String WAITING_FOR_RENAME_THREADS_SHUTDOWN_LOG_MESSAGE =
        "Waiting {0,number,integer} milliseconds for rename thread(s) shutdown.";

    public static final String RENAME_THREADS_GRACEFULL_SHUTDOWN_LOG_MESSAGE =
        "Rename threads gracefully self terminated.";

    public static final String RENAME_THREADS_TIMEOUT_SHUTDOWN_LOG_MESSAGE =
        "Rename threads did not self terminate in {0,number,integer} milliseconds.  "
            + "JVM will exit manually.  Content may not be renamed.";

    public static final String RENAME_THREADS_SHUTDOWN_START_LOG_MESSAGE =
        "Endpoing shutdown requested.  Terminating Stagable content rename threads.";
}
