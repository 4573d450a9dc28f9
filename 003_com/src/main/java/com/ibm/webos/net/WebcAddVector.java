/*
 * Builds an add command for the cache cluster. It is a WebcCmdHdr followed by a key structure and
 * an object structure, and the header's length covers all three: a 10-byte key (16) plus an object
 * structure of 126 gives 6 + 16 + 126 = 148.
 */
package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cluster command vector for adding a object for caching.
 */
class WebcAddVector extends WebcStructure
{
    WebcCmdHdr header;
    WebcURL url;
    WebcObject data;

    WebcAddVector(WebcURL url, WebcObject data)
    {
        super();
        this.url = url;
        this.data = data;
        header = new WebcCmdHdr(WebcConstants.WEBC_ADD_CSV);
        // The header length is summed from the children here, at construction, so replacing url or
        // data later would leave the length that transmit writes out of step with the bytes that
        // follow.
        header.update(this.url);
        header.update(this.data);
    }

    int length()
    {
        return header.length();
    }

    void transmit(DataOutputStream out) throws IOException
    {
        header.transmit(out);
        url.transmit(out);
        data.transmit(out);
    }
}
