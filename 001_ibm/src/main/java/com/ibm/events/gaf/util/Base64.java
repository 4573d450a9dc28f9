package com.ibm.events.gaf.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (standard alphabet, no line breaks) of strings, as used in HTTP
 * Basic authorization headers.
 */
public final class Base64
{
    /** Encodes the ISO-8859-1 bytes of value. */
    public static String encode(String value)
    {
        return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Decodes value into the string of its ISO-8859-1 bytes. */
    public static String decode(String value)
    {
        return new String(java.util.Base64.getDecoder().decode(value.trim()), StandardCharsets.ISO_8859_1);
    }
}
