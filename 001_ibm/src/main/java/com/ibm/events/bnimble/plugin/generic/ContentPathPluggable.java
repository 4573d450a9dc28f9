/*
 * Turns an incoming HTTP daemon request into a content object. The request path becomes the
 * filename, and optional headers fill in the originator, site, modified time, compression,
 * sequence number, content ID and stageability. When a value is rejected, the code sets an error
 * response and returns false so the caller can stop. The payload method runs that header step
 * first and only then attaches the request body. If a Content-Length header is present, the body
 * must match it.
 */
package com.ibm.events.bnimble.plugin.generic;

import com.ibm.events.bnimble.common.ContentObject;
import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.TransmittableContentObject;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ContentPathPluggable extends GenericPluggable implements Headers {
    private static final String THIS_CLASS_NAME = "ContentPathPluggable";
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.generic." + THIS_CLASS_NAME);

    /**
     * The constructor only adds FINER entry and exit logging; all naming and logging identity is
     * handled by the superclass.
     */
    protected ContentPathPluggable(String nameAndVersion, String logID) {
        super(nameAndVersion, logID);

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, "ContentPathPluggable");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "ContentPathPluggable");
        }
    }

    /**
     * Returns true only when the path and every supplied header are accepted. On false, the
     * response already holds the error status, and the content object may be partly filled,
     * because fields are set as each header is read.
     */
    protected boolean deriveContentObjectFromRequest(HttpDaemonRequest request, HttpDaemonResponse response, ContentObject contentObject) {
        String path = request.getPathInfo();

        try {
            // A missing or empty path is rejected with BAD_REQUEST_NO_URI before any header is
            // examined.
            if ((path == null) || path.equals("")) {
                setResponse(response, BAD_REQUEST_NO_URI);
                return false;
            } else {
                contentObject.setFilename(path);
            }

            String originatorID = request.getHeader("Originator-ID");
            if (originatorID != null) {
                contentObject.setOriginatorID(originatorID);
            }

            String site = request.getHeader("Site");
            if (site != null) {
                contentObject.setSite(site);
            }

            String modifiedTimeString = request.getHeader("Modified-Time");
            // Unlike the other headers, Modified-Time is passed on even when it is null.
            contentObject.setModifiedTimeString(modifiedTimeString);

            String contentEncoding = request.getHeader("Content-Encoding");
            if (contentEncoding != null) {
                // Only the exact value "application/x-gzip" turns compression on; any other value,
                // such as "gzip", is rejected as an unsupported encoding.
                if (contentEncoding.equals("application/x-gzip")) {
                    contentObject.setCompression(true);
                } else {
                    setResponse(response, SERVER_ERROR_UNSUPPORTED_CONTENT_ENCODING);
                    return false;
                }
            }

            String publishNumberString = request.getHeader("Sequence-Number");
            if (publishNumberString != null) {
                // The setter parses the string, so a value like "abc" ends in
                // BAD_REQUEST_MALFORMED_HEADER_VALUE, naming both the header and the bad value.
                try {
                    contentObject.setPublishNumber(publishNumberString);
                } catch (NumberFormatException exception) {
                    logger.log(Level.FINE, "Error parsing response header.", exception);
                    setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Sequence-Number", publishNumberString);
                    return false;
                }
            }

            String contentID = request.getHeader("Content-ID");
            if (contentID != null) {
                contentObject.setContentID(contentID);
            }

            String stageAbilityString = request.getHeader("Stage-Content");
            if (stageAbilityString != null) {
                // new Boolean(String) is true only for "true" in any letter case, so "yes" or "1"
                // mark the content as not stageable.
                Boolean stageAble = new Boolean(stageAbilityString);
                contentObject.setStageableContent(stageAble);
            } else {
                contentObject.setStageableContent(true); // default
            }

            return true;
        } catch (UnsupportedEncodingException exception) {
            // The exception comes from a call inside the try block, and it is reported as a server
            // encoding error.
            setResponse(response, SERVER_ERROR_ENCODING);
            logger.log(Level.FINE, "Unsupported Encoding.", exception);
            logger.log(Level.SEVERE, "Failure sending object {0}.", path);
            return false;
        }
    }

    protected boolean deriveContentObjectAndPayloadFromRequest(HttpDaemonRequest request, HttpDaemonResponse response, TransmittableContentObject contentObject) {
        // The body is read only if the header derivation succeeded; otherwise the response set
        // there is kept.
        boolean derived = deriveContentObjectFromRequest(request, response, contentObject);
        if (derived) {
        	byte[] content = request.getContent();
        	
            // A null body is rejected, while an empty array passes when Content-Length is absent
            // or is "0".
            if (content == null) {
                setResponse(response, BAD_REQUEST_NO_CONTENT);
                derived = false;
            } else {
            	String contentLengthHeaderValue = request.getHeader("Content-Length");
            	if (contentLengthHeaderValue != null) {
            		try {
            			// A non-numeric header such as "ten" throws here and is reported as a
            			// malformed Content-Length value.
            			int contentLength = Integer.parseInt(contentLengthHeaderValue);
            			// The header must equal the byte count. For example, "10" with an 8-byte
            			// body is rejected with CLIENT_ERROR_CONTENT_LENGTH_MISMATCH.
            			if (contentLength == content.length) {
            				contentObject.setContent(content);
            			} else {
        					setResponse(response, CLIENT_ERROR_CONTENT_LENGTH_MISMATCH);
        					derived = false;
                		}
                	} catch (NumberFormatException exception) {
                        logger.log(Level.FINE, "Error parsing response header.", exception);
                        setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Content-Length", contentLengthHeaderValue);
                        derived = false;
                	}
            	} else {
            		// Without a Content-Length header, the body is accepted at whatever length it
            		// arrived.
            		contentObject.setContent(content);
            	}
            }
        }

        return derived;
    }
}
