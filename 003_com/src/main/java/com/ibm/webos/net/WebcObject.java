/*
 * Carries a cache entry's data as one field structure whose length is 6 plus both arrays. The
 * header bytes are written before the object bytes, the reverse of the constructor's argument
 * order, and nothing marks where one ends.
 */
package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents the object entry for the cache.
 */
class WebcObject extends WebcStructure
{
    byte[] object;
    byte[] header;

    WebcObject(byte[] object, byte[] header)
    {
        super();
        this.cmd = WebcConstants.WEBC_OBJECT_CSF;
        this.header = header;
        this.object = object;
        // A null array throws NullPointerException here.
        this.len = super.length() + this.object.length + this.header.length;
    }

    void transmit(DataOutputStream out) throws IOException
    {
        out.writeInt(len);
        out.writeShort(cmd);
        out.write(header);
        out.write(object);
    }
}
