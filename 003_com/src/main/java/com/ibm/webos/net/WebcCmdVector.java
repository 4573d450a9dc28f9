/*
 * Assembles the outer container sent to a cluster member: a fixed prefix naming the target
 * member's address, port and correlator, followed by a chain of command structures appended
 * through insert. transmit writes the prefix and the chain, flushes, and, when an input stream is
 * given, reads back one WebcResponseVector.
 */
package com.ibm.webos.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Command vector
 */
class WebcCmdVector extends WebcStructure
{
    WebcStructure components;
    WebcStructure last;
    int correlator;
    byte[] cluster_addr;
    short cluster_port;

    WebcCmdVector(short cmd, InetAddress address, short cluster_port, int correlator)
    {
        super();
        this.cmd = cmd;
        this.cluster_addr = address.getAddress();
        this.cluster_port = cluster_port;
        this.correlator = correlator;
        // The prefix is 6 bytes of length and code, the raw address (4 bytes for IPv4, 16 for
        // IPv6), 2 for the port and 4 for the correlator, so an IPv4 target starts at 16.
        len = super.length() + cluster_addr.length + 2 + 4;
    }

    /**
     * Appends at the tail, so components go out in insertion order, and grows the container length
     * by each component's full length.
     */
    void insert(WebcStructure c)
    {
        if (last == null)
        {
            components = c;
        }
        else
        {
            last.next = c;
        }
        last = c;
        len += c.length();
    }

    WebcResponseVector transmit(DataInputStream in, DataOutputStream out) throws IOException
    {
        out.writeInt(len);
        out.writeShort(cmd);
        out.write(cluster_addr);
        out.writeShort(cluster_port);
        out.writeInt(correlator);
        // Each component is unlinked as it is written, so after this loop the chain is empty.
        while (components != null)
        {
            WebcStructure temp = components;
            components = temp.next;
            temp.next = null;
            temp.transmit(out);
        }
        // The flush pushes the buffered request onto the socket before the blocking read of the
        // response.
        out.flush();
        if (in != null)
            return new WebcResponseVector().receive(in);
        else
            return null;
    }

    // Sends the vector without reading a response.
    void transmit(DataOutputStream out) throws IOException
    {
        transmit(null, out);
    }
}
