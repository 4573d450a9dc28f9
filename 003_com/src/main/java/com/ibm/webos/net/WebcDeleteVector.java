/*
 * Builds a delete command for one cache key: a WebcCmdHdr followed by a WebcURL, with the header's
 * length set to 6 plus the key structure's length, so a 10-byte key gives 6 + 16 = 22.
 */
package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cluster command vector for removing an object from the cache.
 */
class WebcDeleteVector extends WebcStructure
{
    private WebcCmdHdr header;
    private WebcURL url;

    WebcDeleteVector(WebcURL url)
    {
        super();
        this.url = url;
        header = new WebcCmdHdr(WebcConstants.WEBC_DELETE_CSV);
        header.update(this.url);
    }

    int length()
    {
        return header.length();
    }

    void transmit(DataOutputStream out) throws IOException
    {
        header.transmit(out);
        url.transmit(out);
    }
}
