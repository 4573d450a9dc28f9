/*
 * Static helpers wrapping URLEncoder and URLDecoder with UTF-8 fixed; form encoding turns a space
 * into + and decoding turns it back.
 */
package com.ibm.events.bnimble.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLEncoderDecoder 
{
    /**
     * Java platforms must support UTF-8, so the declared UnsupportedEncodingException should not
     * arise.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";
    
    public static String encode(final String stringToEncode) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(stringToEncode, DEFAULT_ENCODING);
    }
    
    public static String decode(final String stringToDecode) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(stringToDecode, DEFAULT_ENCODING);
    }
    
}
