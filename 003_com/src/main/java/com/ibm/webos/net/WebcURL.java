/*
 * Carries a cache key as a field structure: the 6-byte prefix followed by the raw key bytes with
 * no terminator, so only the length field bounds the key; a 10-byte key gives length 16.
 */
package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The URL structure.
 */
class WebcURL extends WebcStructure
{
    /**
     * Cache key.
     */
    byte[] url;

    WebcURL(byte[] url)
    {
        super();
        this.cmd = WebcConstants.WEBC_URL_CSF;
        this.url = url;
        this.len = super.length() + this.url.length;
    }

    void transmit(DataOutputStream out) throws IOException
    {
        out.writeInt(len);
        out.writeShort(cmd);
        out.write(url);
    }
}
