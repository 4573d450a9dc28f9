package com.ibm.events.gaf.logging;

/**
 * Common log messages used across many classes.
 */
public interface CommonLogMessages
{
	/** Common message for an Interrupted exception. */
	public static final String INTERRUPTED_EXCEPTION_LOG_MESSAGE =
		"Thread Interrupted.";

	/** Common message for errors closing a stream */
	public static final String ERROR_CLOSING_STREAM_LOG_MESSAGE =
		"Exception occured while closing stream {0}: {1}";
	/**
	 * Only {1} is substituted, so the argument array needs at least two entries; the first is
	 * ignored, which keeps the same argument order as the named variant above.
	 */
	public static final String ERROR_CLOSING_STREAM_NO_NAME_LOG_MESSAGE =
		"Exception occured while closing stream: {1}";

	// Common exception message strings.
	/** Common string for errors closing a stream */
	public static final String ERROR_CLOSING_STREAM_EXCEPTION_LOG_MESSAGE =
		"Exception occured while closing stream {0}.";

	/** Common string for malformed url errors */
	public static final String MALFORMED_URL_ERROR_LOG_MESSAGE =
		"Error occured while creating URL: {0}.";

	/** Common string for malformed url exception stack trace*/
	public static final String MALFORMED_URL_EXCEPTION_LOG_MESSAGE =
		"Malformed URL submitted for creation.";
	
	/** Common string for an error response that closes the socket. */
	public static final String ERROR_RESPONSE_RECEIVED_LOG_MESSAGE =
		"Received a response code >= 400.  Closing socket.";

}
