/*
 * Decides whether an HTTP request may proceed by matching the credential part of its Basic
 * Authorization header against a set of Base64-encoded strings built from configuration. The
 * configuration callback registered in setConfigurationTokens fills that set, authorize reads it
 * for each request and writes a failure response when the match fails, and getStatsInfo reports
 * the counters that authorize updates. Until configuration adds entries, the set is empty and
 * every request is denied.
 */
package com.ibm.events.bnimble.plugin.basicauth;

import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.plugin.generic.GenericPluggable;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.BASE64;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements basic authorization with a list of user name(s) and password(s).
 */
public class BasicAuth extends GenericPluggable implements HttpAuthPluggable, Headers, Responses {

    /**
     * The name of this class. Used for logging.
     */
    private final static String THIS_CLASS_NAME = "BasicAuth";
    
    /**
	 * The Logger for this class.
	 */
	private final static Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.basicauth.BasicAuth");

    /**
	 * The log id.
	 */
	private final static String LOG_ID = "Basic Auth";

	private static final String VERSION = "Basic Authorization Version 2.0.0.3"; 
	
	private static final String USER_PASSWORD_PAIRS_DIRECTIVE = "User-PW-Pairs";
	
	/**
	 * Stores the user name and password pairs
	 * @see BASE64
	 */
	protected Set base64EncodedUserPWPairs = new HashSet();
	
	private static final String STATS_STRING = "Received {0,number,integer} requests.\nAuthorized {1,number,integer} requests.\nDenied {2,number,integer} requests.";
	
	private long requests = 0;
	
	private long authorizedRequests = 0;
	
	private long unauthorizedRequests = 0;
	
	/**
	 * Holds "Basic" with no trailing space, because the scheme it is compared with is cut off
	 * before the first space and then trimmed.
	 */
	private static final String BASIC_AUTH_ROOT = "Basic ".trim();

	public BasicAuth() {
        
		super(VERSION, LOG_ID);
		if (logger.isLoggable(Level.FINER)) logger.entering(THIS_CLASS_NAME, "BasicAuth"); 
		if (logger.isLoggable(Level.FINER)) logger.exiting(THIS_CLASS_NAME, "BasicAuth"); 

	}

	public void initializePluggable(PluggableConfig config) throws
		PluggableException {
            
        if (logger.isLoggable(Level.FINER)) logger.entering(THIS_CLASS_NAME, "initializePluggable");

		if (logger.isLoggable(Level.FINER)) logger.exiting(THIS_CLASS_NAME, "initializePluggable"); 
	}

	public boolean authorize(HttpDaemonRequest request, HttpDaemonResponse response) {
        
		boolean authorized = false;

        String authorizeHeader = request.getHeader("Authorization");
		try {
			if (authorizeHeader != null) {
				authorizeHeader = authorizeHeader.trim();
				// A header without a space, such as "Basic", gives -1 here, so the substring call
				// below throws StringIndexOutOfBoundsException, which the catch treats as a
				// malformed header.
				int spaceIndex = authorizeHeader.indexOf(' ');
				String authType = authorizeHeader.substring(0, spaceIndex).trim();
				// The scheme is compared without regard to case, so "basic" and "BASIC" are both
				// accepted.
				if (authType.equalsIgnoreCase(BASIC_AUTH_ROOT)) {
					// we've got our basic auth; the rest is the encoded credentials
					String auth = authorizeHeader.substring(spaceIndex + 1, authorizeHeader.length());
    				// The match is an exact string comparison of the encoded form, so the client
    				// must encode the same trimmed text that was configured.
    				if (base64EncodedUserPWPairs.contains(auth)) {
    					// authorized in
    				    authorized = true;
    				} else {
    					// we are not an authorized user
    					authorized = false;
    					setResponse(response, NOT_AUTHORIZED, "Invalid username or password");
    					logger.log(Level.FINE, "Invalid username or password");
    					
    				}
				} else {
					authorized = false;
					setResponse(response, NOT_AUTHORIZED, "Only basic authorization is supported");
					logger.log(Level.FINE, new StringBuffer("Unrecoginized authorization header or format: ").append(authType).toString());
				}
			} else {
				// no auth header included
				authorized = false;
				setResponse(response, NOT_AUTHORIZED, "No authorization credentials included in request.");
			}
		} catch (StringIndexOutOfBoundsException exception) {
			authorized = false;
            // The trimmed header is echoed in the malformed-value response.
            setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Authorization", authorizeHeader);
            logger.log(Level.FINE, "String had an out of bounds operation occur.", exception);
		}
		// Every path through authorize reaches this call exactly once, so the total always equals
		// authorized plus denied.
		updateStats(authorized);
		return authorized;
	}
	
	private void updateStats(boolean authorized) {
		requests++;
		if (authorized) {
		    authorizedRequests++;
		} else {
		    unauthorizedRequests++;
		}
	}
	
	protected void setConfigurationTokens(Map configurationTokens) {
		if (logger.isLoggable(Level.FINER)) logger.entering(THIS_CLASS_NAME, "setConfigurationTokens");

		// Each value of the User-PW-Pairs directive is handled by this callback, which stores
		// encoded values instead of plain text.
		configurationTokens.put(USER_PASSWORD_PAIRS_DIRECTIVE, new StringArrayTokenData() {
			protected boolean setValue(String[] value) {
				for (int i = 0; i < value.length; i++) {
					// Trimming before encoding means surrounding whitespace in the configuration
					// never takes part in the match, and repeated entries collapse into one set
					// element.
					String encodedValue = BASE64.encode(value[i].trim());
					base64EncodedUserPWPairs.add(encodedValue);
				}
				return true;
			}
		});
		
		if (logger.isLoggable(Level.FINER)) logger.exiting(THIS_CLASS_NAME, "setConfigurationTokens"); 

	}

	protected String getQueueInfo() {
		return "No Queue Information";
	}

	protected String getConfigInfo() {
        if (logger.isLoggable(Level.FINER)) logger.entering(THIS_CLASS_NAME, "getConfigInfo");

		
		if (logger.isLoggable(Level.FINER)) logger.exiting(THIS_CLASS_NAME, "getConfigInfo"); 
		// No configuration text is reported for this plugin.
		return null;
	}

	protected String getStatsInfo() {
		// The three counters fill the placeholders in STATS_STRING in order: received, authorized,
		// denied.
		return StringUtils.format(STATS_STRING, new Object[] {
				new Long(requests),
				new Long(authorizedRequests),
				new Long(unauthorizedRequests),
		});
	}

	protected void destroyPluggable() {
        if (logger.isLoggable(Level.FINER)) logger.entering(THIS_CLASS_NAME, "destroyPluggable");

		
		if (logger.isLoggable(Level.FINER)) logger.exiting(THIS_CLASS_NAME, "destroyPluggable"); 
	}
}
