package com.ibm.events.gaf.net;

/**
 * Header related constants.
 */
public interface Headers
{
	// Header Strings
	/** Line separator used in headers */
	public static final String HEADER_NEWLINE = "\r\n";

	/** Boolean false value. */
	public static final String FALSE_VALUE = "False";
	/** Boolean true value. */
	public static final String TRUE_VALUE = "True";

	/** Separator between a header key and its value. */
	public static final String HEADER_KEY_VALUE_SEPARATOR = ": ";

	/** Content-Length header. */
	public static final String CONTENT_LENGTH_HEADER = "Content-Length";

	/** Connection header. */
	public static final String CONNECTION_HEADER = "Connection";
	/** Connection keep-alive value. */
	public static final String CONNECTION_KEEP_ALIVE_VALUE = "Keep-Alive";
	/** Connection close value. */
	public static final String CONNECTION_CLOSE_VALUE = "Close";
	/** Connection keep-alive header. */
	public static final String CONNECTION_KEEP_ALIVE_HEADER =
		CONNECTION_HEADER + HEADER_KEY_VALUE_SEPARATOR +
		CONNECTION_KEEP_ALIVE_VALUE + HEADER_NEWLINE;
	/** Connection close header. */
	public static final String CONNECTION_CLOSE_HEADER =
		CONNECTION_HEADER + HEADER_KEY_VALUE_SEPARATOR +
		CONNECTION_CLOSE_VALUE + HEADER_NEWLINE;
}
