package com.ibm.events.gaf.net;

/**
 * Contains generic Protocol and related constants.
 */
public interface Protocols
{
	/** HTTPS Protocol. */
	public static final String HTTPS_PROTOCOL = "https";
	/** HTTP Protocol. */
	public static final String HTTP_PROTOCOL = "http";
	
	/**
	 * Version tokens as they appear in a request or status line.
	 */
	public static final String HTTP_VERSION_1_0 = "HTTP/1.0";
	
	public static final String HTTP_VERSION_1_1 = "HTTP/1.1";

}
