/*
 * Checks each request's Authorization header against a set of Base64-encoded user/password strings
 * taken from configuration, and counts how many requests were received, authorized and denied.
 * setConfigurationTokens registers a handler for the "User-PW-Pairs" directive that encodes each
 * configured entry and adds it to base64EncodedUserPWPairs. authorize then compares the header's
 * credential text directly with that set. When the set is empty, no credential matches, so every
 * request is denied. A failed check writes a status and message into the response, and the
 * counters it updates feed getStatsInfo.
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
 * Performs basic authorization for incoming traffic.
 *
 */
public class BasicAuth extends GenericPluggable implements HttpAuthPluggable, Headers, Responses {
    private static final String THIS_CLASS_NAME = "BasicAuth";
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.basicauth.BasicAuth");

    private static final String LOG_ID = "Basic Auth";
    private static final String VERSION = "Basic Authorization Version 2.0.0.2";

    //configuration vars
    private static final String USER_PASSWORD_PAIRS_DIRECTIVE = "User-PW-Pairs";

    //base64-encoded user/password pairs that are accepted
    protected Set base64EncodedUserPWPairs = new HashSet();

    /**
     * The placeholders are filled by getStatsInfo in order: {0} total requests, {1} authorized,
     * {2} denied.
     */
    private static final String STATS_STRING = "Received {0,number,integer} requests." + "\n"
            + "Authorized {1,number,integer} requests." + "\n" + "Denied {2,number,integer} requests.";

    /**
     * Only updateStats changes these, once per authorize call, so requests always equals
     * authorizedRequests plus unauthorizedRequests.
     */
    private long requests = 0, authorizedRequests = 0, unauthorizedRequests = 0;

    public BasicAuth() {
        // The version text and log id are handed to GenericPluggable.
        super(VERSION, LOG_ID);
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "BasicAuth");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "BasicAuth");
    }

    public void initializePluggable(final PluggableConfig config) throws PluggableException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "initializePluggable");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "initializePluggable");
    }

    /**
     * Verifies that the <code>HttpDaemonRequest</code> is authorized to go
     * where it's trying to go. On failure the <code>HttpDaemonResponse</code>
     * is set to describe why access was not granted.
     */
    public boolean authorize(final HttpDaemonRequest request, final HttpDaemonResponse response) {
        boolean authorized = false;

        String authorizeHeader = request.getHeader("Authorization");

        try {
            if (authorizeHeader != null) { // authorization credentials
                // included
                authorizeHeader = authorizeHeader.trim();

                // A header with no space, such as "Basic" alone after trimming, gives -1 here. The
                // substring below then throws StringIndexOutOfBoundsException, which is answered
                // as a malformed header.
                int spaceIndex = authorizeHeader.indexOf(' ');

                String authType = authorizeHeader.substring(0, spaceIndex);

                // The scheme name is matched case-insensitively, so "basic" and "BASIC" both
                // qualify.
                if (authType.equalsIgnoreCase("Basic")) { // we're doing
                    // basic authorization
                    String auth = authorizeHeader.substring(spaceIndex + 1, authorizeHeader.length());

                    // This is an exact string match. "Basic  abc" (two spaces) yields " abc" with
                    // a leading space, which matches no stored entry.
                    if (this.base64EncodedUserPWPairs.contains(auth)) {
                        authorized = true;
                    } else {
                        authorized = false;

                        this.setResponse(response, NOT_AUTHORIZED, "Invalid username of password");
                    }
                } else {
                    authorized = false;

                    this.setResponse(response, NOT_AUTHORIZED, "Only basic authorization is supported");
                }
            } else {
                authorized = false;

                this.setResponse(response, NOT_AUTHORIZED, "No authorization credentials included in request.");
            }
        } catch (StringIndexOutOfBoundsException exception) {
            authorized = false;

            // The reply echoes the trimmed header value that could not be parsed.
            this.setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Authorization", authorizeHeader);

            logger.log(Level.FINE, "String had an out of bounds operation occur.", exception);
        }

        // Every path, including the malformed-header catch, reaches this point, so each call is
        // counted exactly once.
        this.updateStats(authorized);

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

    protected void setConfigurationTokens(final Map configurationTokens) {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "setConfigurationTokens");

        // The handler runs when the directive is read. Each value is trimmed before encoding, so
        // the stored form is comparable with the header text. Repeated entries collapse into one
        // entry of the set.
        configurationTokens.put(USER_PASSWORD_PAIRS_DIRECTIVE, new StringArrayTokenData() {
            protected boolean setValue(final String[] value) {
                // store pairs encoded so they compare directly with the header credentials
                for (int i = 0; i < value.length; i++) {
                    String encodedValue = BASE64.encode(value[i].trim());

                    BasicAuth.this.base64EncodedUserPWPairs.add(encodedValue);
                }

                // Entries are only ever added and never removed, so pairs from repeated calls
                // accumulate in the set.
                return true;
            }
        });

        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "setConfigurationTokens");
    }

    protected String getQueueInfo() {
        return "No Queue Information";
    }

    protected String getConfigInfo() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "getConfigInfo");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "getConfigInfo");

        return null;
    }

    protected String getStatsInfo() {
        // The counters are boxed as Long in the same order as the placeholders of STATS_STRING.
        return StringUtils.format(STATS_STRING, new Object[] { new Long(requests), new Long(authorizedRequests),
                new Long(unauthorizedRequests) });
    }

    protected void destroyPluggable() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(THIS_CLASS_NAME, "destroyPluggable");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(THIS_CLASS_NAME, "destroyPluggable");
    }
}
