package com.ibm.webos.daemon;

/** This is the interface for the Class that is responsible for 
 *  parsing the request and preparing the response.
 *  Any class that wishes to process the request should use this interface
 */

public interface HttpServicer
{
	/**
	  Function to parse the request and prepare the response
	  
	  @param req This is a HttpServerRequest object which contains 
	               details of the request read from the socket
	  @param resp This is a HttpServerResponse object to which 
	                 all the response to the request should be added
	 */
	void service(HttpServerRequest req, HttpServerResponse resp);
}
