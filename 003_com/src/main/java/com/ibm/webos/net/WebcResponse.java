package com.ibm.webos.net;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A cache response.
 */
public class WebcResponse
{
    int retcode;
    WebcResponse next;
    short cmd;

    /**
     * One sub-response, holding its command code and the return code read from the stream.
     */
    WebcResponse(short cmd)
    {
        this.cmd = cmd;
    }

    /**
     * Reads the return code of this response.
     */
    void receive(DataInputStream in, int rlen) throws IOException
    {
        // Only a 4-byte return code is read; rlen is not used here.
        retcode = in.readInt();
    }

    /**
     * Get commmand value for the response.
     *
     * @return Command value associated with this response.
     */
    public int command()
    {
        // The cast sign-extends, but every code in WebcConstants is below 0x8000, so the result
        // stays positive.
        return (int) cmd;
    }

    /**
     * The rc method returns the return code value associated with this response.
     *
     * @return return code associated with this response.
     */
    public int rc()
    {
        return retcode;
    }
}
