package com.ibm.events.bnimble.plugin.fileinformation;

import com.ibm.events.bnimble.common.LogMessages;

/**
 * FileInformation specific log messages.
 */
public interface FileInformationLogMessages extends LogMessages
{
    /**
     * Message indicating the start of the process of waiting for current file information threads to complete and then exiting.
     */
    public static final String WAITING_FOR_FILE_INFORMATION_THREADS_COMPLETE_LOG_MESSAGE = "Waiting {0,number,integer} milliseconds for the file information thread(s) to complete current task(s).";

    /**
     * Message indicating fileinformation threads shutdown has been requested.
     */
    public static final String FILE_INFORMATION_THREADS_SHUTDOWN_START_LOG_MESSAGE = "FileInformation shutdown requested.  Will exit after any currently running file information threads complete.";

    /**
     * Message indicating that file information threads have completed in the time allotted, and finished prematurely.
     */
    public static final String FILE_INFORMATION_THREADS_COMPLETE_LOG_MESSAGE = "FileInformation threads gracefully self terminated.";

    /**
     * Message indicating that fileinformation threads did not complete before the shutdown timeout expired.
     */
    public static final String FILE_INFORMATION_THREADS_TIMEOUT_SHUTDOWN_LOG_MESSAGE = "FileInformation threads did not self terminate in {0,number,integer} milliseconds.  JVM will exit manually.  Current request will not be fully processed.";

    /**
     * Message indicating that fileinformation threads have started being created and initialized.
     */
    public static final String FILE_INFORMATION_THREAD_CREATION_LOG_MESSAGE = "Creating file information threads.  Waiting {0,number,integer} milliseconds for threads to initialize.";

    /**
     * Message indicating that the thread creation process has occurred without error, and has some successfully initialized threads.
     */
    public static final String FILE_INFORMATION_THREAD_CREATION_COMPLETE_LOG_MESSAGE = "Finished creating and initializing file information threads.";

    /**
     * Message indicating that no file information threads could be created successfully.
     */
    public static final String THREADPOOL_CREATION_EXCEPTION_LOG_MESSAGE = "Error creating File Information thread pool request cannot be processed.";

    /**
     * Message indicating that a fatal error occurred somewhere in FileInformation that prevented the entire response to be issued to the client.
     */
    public static final String REQUEST_FATAL_ERROR_OCCURRED = "Error occurred which that made it impossible to finish processing request.  Client will not receive entire response.";

    /**
     * FileInformation threadpool submissions are complete, and awaiting termination of the threadpool
     */
    public static final String SUBMISSION_COMPLETE_AWAITING_TERMINATION_LOG_MESSAGE = "Submissions for file information are complete for current request.  Waiting for FileInformation threads to complete currently queued tasks.";

    /**
     * FileInformation threadpool terminated.
     */
    public static final String TERMINATION_COMPLETE_LOG_MESSAGE = "FileInformation thread pool terminated.";

    /**
     * FileInformation threadpool encountered a fatal error.
     */
    public static final String FATAL_FILE_INFORMATION_THREAD_ERROR_LOG_MESSAGE = "Fatal error occurred on a FileInformationThread while processing request.  Request processing cannot continue.";
}
