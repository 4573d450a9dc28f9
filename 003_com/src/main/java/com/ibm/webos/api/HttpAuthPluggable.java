package com.ibm.webos.api;

/**
 * Implemented by a plugin to handle HTTP client authentication.
 */
public interface HttpAuthPluggable extends Pluggable
{
	/**
	 * Authorize the given HTTP request.
	 *
	 * @param req HttpDaemonRequest instance for the current HTTP request.
	 * @param res HttpDaemonResponse instance for the current HTTP response.
	 *
	 * @return true if the request is authorized, false otherwise
	 *
	 */
	boolean authorize(HttpDaemonRequest req, HttpDaemonResponse res);
}
