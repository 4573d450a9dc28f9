/*
 * Clients register by POSTing a "host port" command, and each registration opens a socket to that
 * host. Every stats batch is then streamed to all open connections as serialized Java objects. The
 * connections list is shared between doPost and the queued tasks and is guarded by synchronizing
 * on it. WriteStats and ExitStats run through one FIFO dispatcher queue, so writes and shutdown
 * happen in enqueue order. destroy enqueues ExitStats and blocks on a WaitObject until that task
 * has sent EXIT to every connection, closed the sockets, set the list to null and closed the
 * queue.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.LogMsgType;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * StatsDistributor accepts requests to connect to a host and port and writes
 * all the statistics it receives to each connection.
 */
public class StatsDistributor extends DaemonPluggable implements HttpHandler, StatsPluggable, LogMsgType {
    /**
     * Set to null by ExitStats to mark shutdown; doPost checks for null under the lock before
     * adding a connection.
     */
    protected ArrayList connections = new ArrayList();
    protected FIFODispatcherQueue queue;

    public void init(PluggableConfig config)
            throws PluggableException {
        super.init(config);

        queue = new FIFODispatcherQueue("StatsDistributor", 1, config);
    }

    public void doPost(HttpDaemonRequest req, HttpDaemonResponse res) {
        String hostname = null;
        int port = -1;
        byte[] content = req.getContent();
        String msg = null;
        if (content == null) {
            res.setStatus(400, "No Content Received");
            return;
        }

        // The body is decoded with the platform default charset. The first token is the hostname,
        // the second is the port, and any further tokens are ignored: "host 9000" connects to port
        // 9000, while "host x" fails with "Port value is not a number".
        StringTokenizer tok = new StringTokenizer(new String(content));
        if (tok.hasMoreTokens()) {
            hostname = tok.nextToken();
        }
        if (tok.hasMoreTokens()) {
            try {
                port = Integer.parseInt(tok.nextToken());
            } catch (NumberFormatException e) {
                msg = "Port value is not a number";
            }
        }
        // A missing hostname takes precedence over port problems, and a parse error message is
        // kept instead of "Missing port".
        if (hostname == null) {
            msg = "Missing hostname";
        } else if (port == -1) {
            if (msg == null) {
                msg = "Missing port";
            }
        }
        // The do/while(false) block lets the shutdown branch break out to the shared error
        // reporting below.
        do {
            if (msg == null) {
                try {
                    Socket sock = new Socket(hostname, port);
                    ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
                    Connection c = new Connection(sock, out);
                    // The field is read once so that a null list is never used as a lock; if it is
                    // already null, the lock falls back to this and the null check below refuses
                    // the request.
                    ArrayList list = connections;
                    synchronized (list != null ? (Object) list : this) {
                        if (connections == null) {
                            sock.close();
                            msg = "Refused request because shutting down";
                            break;
                        }
                        connections.add(c);
                        text(1L,
	         	             getClass().getName(),
	         	      			 "Connection",
	         	      			 "Connected to {0}:{1}",
	         	      			 hostname,
	         	      			 Integer.toString(port));
                    }
                    // On success the method returns without setting a status.
                    return;
                } catch (Throwable e) {
                    msg = "Error connecting (" + e.toString() + ")";
                }
            }
        } while (false);
        text(4L,
        	getClass().getName(),
	        "Error",
	        "Error in command {0}:{1}",
	        new String(content),
	        msg);
        res.setStatus(400, "Error in command '" + new String(content) + "': " + msg);
    }

    public void processStats(Stats[] s, long timestamp) {
        if (s.length == 0) {
            String out = "Invalid stats array, length zero";
            text(4L,
	         	 getClass().getName(),
	         	 "Error",
	         	 out,
	         	 null);
        }
        queue.enqueue(new WriteStats(s, timestamp));
    }

    class WriteStats implements Runnable {
        Stats[] stats;
        public long timeStamp;

        WriteStats(Stats[] s, long t) {
            stats = s;
            timeStamp = t;
        }

        public void run() {
            synchronized (connections) {
                // A connection whose write fails is removed, and i-- keeps the index on the
                // element that shifted into the removed slot.
                for (int i = 0; i < connections.size(); i++) {
                    Connection c = (Connection) connections.get(i);

                    if (!c.writeStats(this))
                        connections.remove(i--);
                }
            }
        }
    }

    class ExitStats implements Runnable {
        WaitObject wo;

        /**
         * The count is incremented when the task is constructed, before destroy enqueues it and
         * starts waiting; the decrement at the end of run releases the wait.
         */
        ExitStats(WaitObject o) {
            wo = o;
            wo.increment();
        }

        public void run() {
            text(1L,
	         	 getClass().getName(),
	         	 "Exit",
	         	 "Destroying connections",
	         	 null);
            synchronized (connections) {
                for (int i = 0; i < connections.size(); i++) {
                    Connection c = (Connection) connections.get(i);
                    try {
                        // The "EXIT" string follows the last batch so the receiver can detect
                        // shutdown; write failures are ignored, and the socket is still closed in
                        // finally.
                        c.theOutStream.writeObject(new String("EXIT"));
                        c.theOutStream.close();
                    } catch (Throwable e) {
                    } finally {
                        try {
                            c.theSock.close();
                        } catch (Throwable e) {
                        }
                    }
                }
                connections.clear();
                connections = null;
            }
            // The queue is closed from inside its own final task, after the list has been set to
            // null.
            queue.close();
            wo.decrement();
        }
    }

    class Connection {
        Socket theSock;
        ObjectOutputStream theOutStream;

        Connection(Socket sock, ObjectOutputStream out) {
            theSock = sock;
            theOutStream = out;
        }

        /**
         * Each batch is sent as a Long timestamp followed by the stats ordered by name through a
         * TreeMap; stats that share a name collapse to the last one in the array.
         */
        boolean writeStats(WriteStats s) {
            try {
                TreeMap tmap = new TreeMap();
                for (int i = 0; i < s.stats.length; i++)
                    tmap.put(new String(s.stats[i].getName()), s.stats[i]);
                theOutStream.writeObject(new Long(s.timeStamp));
                for (Iterator it = tmap.values().iterator(); it.hasNext();)
                    theOutStream.writeObject(it.next());
                theOutStream.flush();
                return true;
            } catch (IOException e) {
                // Only IOException is handled: it is logged, the socket is closed, and false is
                // returned so that WriteStats drops this connection.
                String out = "Closing socket on " + theSock.getInetAddress().getHostName() +
                        ":" + theSock.getPort() +
                        "(" + e.toString() + ")";
                text(4L,
		         	 getClass().getName(),
		         	 "Error",
		         	 out,
		         	 null);
                try {
                    theSock.close();
                } catch (Throwable e1) {
                }
                return false;
            }
        }
    }

    /**
     * Blocks the caller until ExitStats has run on the queue and closed every connection.
     */
    public void destroy() {
        WaitObject wo = new WaitObject();
        queue.enqueue(new ExitStats(wo));
        wo.waitForCompletion();
    }
}
