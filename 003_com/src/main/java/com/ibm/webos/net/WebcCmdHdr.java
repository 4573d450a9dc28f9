/*
 * Writes the 6-byte length-and-code prefix of a command vector, where the length counts the prefix
 * itself plus every structure passed to update, which the caller must write right after it.
 */
package com.ibm.webos.net;

import java.io.DataOutputStream;
import java.io.IOException;

class WebcCmdHdr extends WebcStructure
{
    WebcCmdHdr(short cmd)
    {
        super();
        this.cmd = cmd;
        len = super.length();
    }

    void update(WebcStructure sib)
    {
        len += sib.length();
    }

    void transmit(DataOutputStream out) throws IOException
    {
        out.writeInt(len);
        out.writeShort(cmd);
    }
}
