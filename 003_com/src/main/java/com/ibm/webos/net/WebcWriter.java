package com.ibm.webos.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Attach to a cache server, cluster member address must be known.
 */
public class WebcWriter
{
    /**
     * IP address of the member entry point for the operation.
     */
    InetAddress host_address;
    /**
     * Port address of the member entry point for the operation.
     */
    short port;
    /**
     * IP address of the cluster member to access.
     */
    InetAddress cluster_address;
    /**
     * Port address of the cluster member to access.
     */
    short clusterport;

    Socket connection = null;
    DataInputStream istream = null;
    DataOutputStream ostream = null;

    /**
     * Both names are resolved here, so UnknownHostException is thrown if either lookup fails.
     */
    public WebcWriter(String host, short port, String cluster_address, short clusterport) throws UnknownHostException
    {
        this.port = port;
        this.clusterport = clusterport;
        this.host_address = InetAddress.getByName(host);
        this.cluster_address = InetAddress.getByName(cluster_address);
    }

    /**
     * Create a new WebcWriter specifying the cluster member to connect to
     * and the cluster member to send cache changes to.
     *
     * @param host Cluster member host to connect to.
     *
     * @param port Command port to connect to.
     *
     * @param cluster_address Host address of the node to modify.
     *
     * @param clusterport Port of the node to modify.
     */
    public WebcWriter(InetAddress host, short port, InetAddress cluster_address, short clusterport)
    {
        this.host_address = host;
        this.port = port;
        this.cluster_address = cluster_address;
        this.clusterport = clusterport;
    }

    /**
     * Open the connection to the cache server.
     *
     * @throws IOException Failed to open connection to the host.
     */
    public void open() throws IOException
    {
        // The streams are buffered; WebcCmdVector.transmit flushes after each request.
        connection = new Socket(host_address, port);
        OutputStream outp = new BufferedOutputStream(connection.getOutputStream());
        ostream = new DataOutputStream(outp);
        InputStream inp = new BufferedInputStream(connection.getInputStream());
        istream = new DataInputStream(inp);
    }

    /**
     * <p>Close is used to terminate the connection to the cache server.</p>
     *
     * @throws IOException Failed to close connection.
     */
    public void close() throws IOException
    {
        // Nulling the connection makes writeObject and writeMultiple refuse further calls until
        // open() runs again.
        connection.close();
        connection = null;
        ostream = null;
        istream = null;
    }

    /**
     * <p>WriteObject is used to replace an object in the cache of the connected
     * cache server.</p>
     *
     * @param key   A byte array respresention of the cache key.
     * @param object  The object data to cache.
     * @param header  The header data sent before the object.
     * @param correlator              correlator
     * @return WebcResponseVector  WebcResponseVector
     * @throws IOException If the operation failed.
     */
    public WebcResponseVector writeObject(byte[] key, byte[] object, byte[] header, int correlator) throws IOException
    {
        // All checks run before any structure is built, so nothing is written for bad input.
        if (connection == null)
        {
            throw new IOException("Connection has not been established.");
        }
        if (key == null)
        {
            throw new IllegalArgumentException("key is null");
        }
        if (object == null)
        {
            throw new IllegalArgumentException("object is null");
        }
        if (header == null)
        {
            throw new IllegalArgumentException("header is null");
        }

        // The delete and the add for one key travel in a single vector, delete written first. For
        // example, a 10-byte key, 20-byte header and 100-byte object make 16+22+148=186 bytes.
        WebcCmdVector entry = new WebcCmdVector(WebcConstants.WEBC_ECC_CV, cluster_address, clusterport, correlator);
        WebcStructure component = new WebcURL(key);

        WebcDeleteVector command = new WebcDeleteVector((WebcURL) component);
        // Remove any existing entry before adding the new one
        entry.insert(command);

        // The add command gets its own WebcURL built from the same key.
        component = new WebcURL(key);
        WebcObject object_entry = new WebcObject(object, header);
        WebcAddVector add_command = new WebcAddVector((WebcURL) component, object_entry);
        entry.insert(add_command);
        return entry.transmit(istream, ostream); // transmit and receive the results 
    }

    /**
     * WriteMultiple is used to replace a list of cache entries in the cache of
     * the connected cache server.
     *
     * @param keys Vector containing byte array respresentions of the cache keys.
     * @param objects Vector containing the byte array object data, one per key.
     * @param headers Vector containing the byte array header data, one per key.
     * @param correlator              correlator
     * @return WebcResponseVector  WebcResponseVector
     * @throws IOException If one or more of the operations failed.
     */
    public WebcResponseVector writeMultiple(Vector keys, Vector objects, Vector headers, int correlator) throws IOException
    {
        if (connection == null)
        {
            throw new IOException("Connection has not been established.");
        }
        if (keys == null)
        {
            throw new IllegalArgumentException("keys are null");
        }
        if (objects == null)
        {
            throw new IllegalArgumentException("objects are null");
        }
        if (headers == null)
        {
            throw new IllegalArgumentException("headers are null");
        }

        byte[] key, object, header;

        // An empty list is refused. Index i pairs keys, objects and headers, and every element
        // must be a non-null byte[].
        int count = keys.size();
        if (count < 1)
        {
            throw new IllegalArgumentException("No keys specified");
        }
        if (objects.size() != count)
        {
            throw new IllegalArgumentException("Objects to not match keys");
        }
        if (headers.size() != count)
        {
            throw new IllegalArgumentException("Headers to not match keys");
        }

        // The 0 passed here is overwritten on each pass, so only the last value is sent, e.g.
        // correlator 10 with 3 keys sends 12.
        WebcCmdVector entry = new WebcCmdVector(WebcConstants.WEBC_ECC_CV, cluster_address, clusterport, 0); // the correlator is incremented in the loop

        // Each key adds a delete and an add, so n keys give 2n commands in one request.
        for (int i = 0; i < count; i++, correlator++)
        {
            entry.correlator = correlator;

            key = (byte[]) keys.elementAt(i);
            object = (byte[]) objects.elementAt(i);
            header = (byte[]) headers.elementAt(i);
            WebcStructure component = new WebcURL(key);

            WebcDeleteVector command = new WebcDeleteVector((WebcURL) component);
            // Remove any existing entry before adding the new one
            entry.insert(command);

            component = new WebcURL(key);
            WebcObject object_entry = new WebcObject(object, header);
            WebcAddVector add_command = new WebcAddVector((WebcURL) component, object_entry);
            entry.insert(add_command);
        }
        return entry.transmit(istream, ostream); // transmit and receive the results 
    }

    /**
     * InvalidateObject is used to invalidate an object from the cache of the connected
     * cache server.
     *
     * @param key   A byte array respresention of the cache key.
     * @param correlator              correlator
     * @return WebcResponseVector  WebcResponseVector
     * @throws IOException If the operation failed.
     */
    public WebcResponseVector invalidateObject(byte[] key, int correlator) throws IOException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("key is null");
        }

        // Only a delete command is sent, with no add after it.
        WebcCmdVector entry = new WebcCmdVector(WebcConstants.WEBC_ECC_CV, cluster_address, clusterport, correlator);
        WebcStructure component = new WebcURL(key);

        WebcDeleteVector command = new WebcDeleteVector((WebcURL) component);
        // Insert the delete command
        entry.insert(command);
        return entry.transmit(istream, ostream); // transmit and receive the results 
    }
}
