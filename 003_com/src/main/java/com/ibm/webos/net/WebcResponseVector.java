package com.ibm.webos.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * An extended cluster command response structure.
 */
public class WebcResponseVector extends WebcResponse
{
    byte[] cluster_addr;
    short cluster_port;
    int correlator;
    private WebcResponse responses;
    private WebcResponse last;
    private int response_count = 0;

    WebcResponseVector()
    {
        super((short) 0);
    }

    /**
     * The clusteraddr method provides the clusteraddr value that is set in the cluster command response structure.
     *
     * @return A byte array representation of cluster address.
     */
    public byte[] clusteraddr()
    {
        return cluster_addr;
    }

    /**
     * The clusterport method provides the cluster port value that is set in the cluster command response structure.
     *
     * @return cluster port value set in the cluster command response structure.
     */
    public short clusterport()
    {
        return cluster_port;
    }

    /**
     * The getCorrelator method gets the correlator value from the response.
     *
     * @return int correlation value.
     *
     */
    public int getCorrelator()
    {
        return correlator;
    }

    /**
     * The getSubResponses method gets the list of sub-responses, if any.
     *
     * @return Array of WebcResponse objects.
     */
    public WebcResponse[] getSubResponses()
    {
        // The array is sized from response_count, which insert keeps in step with the list, and is
        // filled in arrival order. A new array is returned on each call.
        WebcResponse[] responses = new WebcResponse[response_count];

        WebcResponse r = this.responses;
        int i = 0;

        while (r != null)
        {
            responses[i] = r;
            r = r.next;
            i++;
        }

        return responses;
    }

    /**
     * Tail append keeps sub-responses in the order they were read.
     */
    void insert(WebcResponse r)
    {
        if (last == null)
        {
            responses = r;
        }
        else
        {
            last.next = r;
        }

        last = r;
        response_count++;
    }

    /**
     * The length passed in is ignored; the vector reads its own length prefix.
     */
    void receive(DataInputStream in, int rlen) throws IOException
    {
        receive(in);
    }

    WebcResponseVector receive(DataInputStream in) throws IOException
    {
        int rlen = in.readInt();
        // The length counts its own 4 bytes, so values below 4 cannot be valid. VerifyError is an
        // Error, so handlers that catch only IOException do not stop it.
        if (rlen < 4)
        {
            throw new VerifyError("Unrecognized data in response.");
        }
        // The rest of the response is buffered so that din.available() marks where the
        // sub-responses end, e.g. rlen 30 buffers 26 bytes.
        byte[] command = readBytes(in, rlen - 4);
        ByteArrayInputStream bin = new ByteArrayInputStream(command);
        DataInputStream din = new DataInputStream(bin);

        cmd = din.readShort();

        if (cmd == WebcConstants.WEBC_ECC_RV)
        {
            // The address is always read as 4 bytes.
            cluster_addr = new byte[4];
            din.read(cluster_addr);
            cluster_port = din.readShort();
            correlator = din.readInt();
            retcode = din.readInt();

            // Each sub-response starts with a 4-byte length and a 2-byte code. The loop ends when
            // the buffered bytes run out.
            while (din.available() > 0)
            {
                rlen = din.readInt();
                short rcmd = din.readShort();
                WebcResponse r = null;

                switch (rcmd)
                {
                    case WebcConstants.WEBC_ADD_RSV:
                    case WebcConstants.WEBC_DELETE_RSV:
                        r = new WebcResponse(rcmd);
                        r.receive(din, rlen);
                        insert(r);
                        break;

                    default:
                        throw new VerifyError("Unrecognized data in response.");
                }
            }
        }
        else
        {
            throw new VerifyError("Unrecognized data in response.");
        }
        return this;
    }

    private static byte[] readBytes(DataInputStream in, int count) throws IOException
    {
        // Buffers start at no more than 8192 bytes, so a large claimed count is not allocated up
        // front. A count of 0 returns an empty array.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(count, 8192));
        byte[] chunk = new byte[Math.min(count, 8192)];
        while (count > 0)
        {
            // read may return fewer bytes than asked, so this loops until count is met. End of
            // stream before then throws EOFException.
            int n = in.read(chunk, 0, Math.min(count, chunk.length));
            if (n < 0)
            {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            count -= n;
        }
        return buf.toByteArray();
    }
}
