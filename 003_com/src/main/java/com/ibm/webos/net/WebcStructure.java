package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Basic cluster command structure.
 */
abstract class WebcStructure
{
    /**
     * Link used by WebcCmdVector's command list.
     */
    WebcStructure next;
    /**
     * A 4-byte length plus a 2-byte code; every structure's len includes these 6 bytes.
     */
    int len = 6;        // Default size is the header
    short cmd = 0; // cmd is also used as the type of the object

    abstract void transmit(DataOutputStream out) throws IOException;

    int length()
    {
        return len;
    }
}
