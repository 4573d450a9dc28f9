package com.ibm.events.gaf.net;

/**
 * Method types.
 */
public interface Methods
{
	/** PUT method. */
	public static final String PUT_METHOD = "PUT";
	/** GET method. */
	public static final String GET_METHOD = "GET";
	/** POST method. */
	public static final String POST_METHOD = "POST";
}
