package com.ibm.events.gaf.net;

/**
 * Raised when an HTTP response cannot be processed; the constants below are the messages for a
 * Status-Line that does not parse.
 */
public class HttpClientException extends Exception
{
	public static final String MALFORMED_STATUS_LINE_INVALID_RESPONSE_CODE =
		"Malformed Status-Line encountered during response processing.  " +
		"Invalid \"Response Code\" value.";

	public static final String MALFORMED_STATUS_LINE =
		"Malformed Status-Line encountered during response processing.";

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor.
	 *
	 * @param msg The exception message.
	 */
	public HttpClientException(final String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * Creates a new <code>HttpClientException</code> instance.
	 *
	 * @param message The exception message.
	 * @param cause The underlying cause.
	 */
	public HttpClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
