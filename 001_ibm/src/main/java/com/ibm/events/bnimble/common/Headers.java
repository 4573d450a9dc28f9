package com.ibm.events.bnimble.common;

/**
 * Interface that simply contains that string representations of the HTTP
 * headers of interest to this application.
 *
 * @see com.ibm.events.gaf.net.Headers
 */
public interface Headers extends com.ibm.events.gaf.net.Headers {

   String AUTHORIZATION_HEADER = "Authorization";
   String BASIC_AUTHORIZATION_ROOT = "Basic ";
   /**
    * ContentTransmissionThread reads this on a 503 response and parses it as a whole number.
    */
   String RETRY_AFTER_HEADER = "Retry-After";
   String CONTENT_ID_HEADER = "Content-ID";
   String ORIGINATOR_ID_HEADER = "Originator-ID";
   String SITE_HEADER = "Site";
   /**
    * The name says publish number, but the header sent is Sequence-Number, matching
    * getSequenceNumberString.
    */
   String PUBLISH_NUMBER_HEADER = "Sequence-Number";
   String CONTENT_LENGTH_HEADER = "Content-Length";
   String CONTENT_ENCODING_HEADER = "Content-Encoding";
   String COMPRESSED_CONTENT_VALUE = "application/x-gzip";
   String DISTRIBUTION_LIMIT_HEADER = "Distribution-Limit";
   String MODIFIED_TIME_HEADER = "Modified-Time";
   String STAGEABLE_HEADER = "Stage-Content";
}
