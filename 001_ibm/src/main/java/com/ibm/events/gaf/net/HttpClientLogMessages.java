package com.ibm.events.gaf.net;

/**
 * Log messages used by the HttpClient class.
 */
public interface HttpClientLogMessages
{
	/**
	 * Arguments in order: protocol version, response code, reason phrase.
	 */
	public static final String LOG_RESPONSE_LOG_MESSAGE =
		"Response Received:\n\t" +
		"Version: {0}\n\t" +
		"Response Code: {1}\n\t" +
		"Reason Phrase: {2}";
}
