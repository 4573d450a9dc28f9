package com.ibm.webos.util;

/** Base64 encoding (RFC 2045 alphabet, no line breaks) of strings, as used in
 *  HTTP Basic authorization headers. */
public class BASE64
{
    /** Encode the ISO-8859-1 bytes of s */
    public static String encode(String s)
    {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
