/*
 * Pushes each batch of Stats to every TCP connection registered through HTTP POST. doPost, in the
 * request thread, parses "hostname port", opens a socket wrapped in an ObjectOutputStream and adds
 * it to the shared connections list; processStats enqueues a WriteStats task that writes the batch
 * to each connection and drops the ones that fail. destroy enqueues an ExitStats task that sends
 * "EXIT" to each connection, closes them, nulls the list and closes the queue, and waits on a
 * WaitObject until that task finishes. All access to the list synchronizes on it, and doPost
 * refuses new connections once it is null.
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
Basic operation: Pluggable which broadcasts stats to a set of TCP/IP connections.
<br>
HTTP command is used to provide information on a port to which an OutputStream can be 
attached. The host can then read the stats via java.io.ObjectInputStream.
<p>
Example configuration stanza:
<pre>
pluggable stat StatsDistributor
</pre>
*/
public class StatsDistributor extends DaemonPluggable implements HttpHandler, StatsPluggable, LogMsgType {
    /**
     * Shared by the HTTP thread in doPost and the queued tasks; it becomes null when ExitStats
     * runs, which doPost reads as shutting down.
     */
    protected ArrayList connections = new ArrayList();
    class Connection {
        Socket theSock;
        ObjectOutputStream theOutStream;
        Connection(Socket theSock, ObjectOutputStream theOutStream) {
            this.theSock = theSock;
            this.theOutStream = theOutStream;
        }
        /**
         * Stats go through a TreeMap keyed by name, so each batch is written in name order and,
         * when two share a name, only the later one is sent. The stream gets a Long timestamp
         * first, then each Stats object, then a flush.
         */
        boolean writeStats(WriteStats ws) { 
            try {
                TreeMap tm = new TreeMap();
                for(int i=0; i<ws.stats.length; i++)
                    tm.put(new String(ws.stats[i].getName()), ws.stats[i]);
                theOutStream.writeObject(new Long(ws.timeStamp));
                for(Iterator i=tm.values().iterator(); i.hasNext();)
                    theOutStream.writeObject(i.next());
                theOutStream.flush();
            } catch(IOException e) {
                text(4L, getClass().getName(), "Error", "Closing socket on "+theSock.getInetAddress().getHostName()+":"+theSock.getPort()+"("+e.toString()+")", null);
                try {
                    theSock.close();
                } catch(Throwable ignored) {
                }
                return false;
            }                
            return true;
        }
    }
    protected FIFODispatcherQueue queue;

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        queue = new FIFODispatcherQueue("StatsDistributor", 1, config);
    }
    /**<p>
    The HTTP command format is:<font face="monospace">&nbsp;<i>hostname&nbsp;port</i></font>. The
    command is handled in the thread of the receiver.
    </p>
    @param request  Represents the HTTP request.
    @param response Provides data to the caller.
    **/
    public void doPost(HttpDaemonRequest request, HttpDaemonResponse response) {
        String hostname = null;
        int port = -1;
        byte[] content = request.getContent();
        String errorstr = null;
        if(content==null) {
            response.setStatus(400, "No Content Received");
            return;
        }
        // Tokens split on whitespace: content "host1 9000" gives hostname "host1" and port 9000,
        // and any extra tokens are ignored.
        StringTokenizer tok = new StringTokenizer(new String(content));
        if(tok.hasMoreTokens())
            hostname = tok.nextToken();
        if(tok.hasMoreTokens())
            try {
                port = Integer.parseInt(tok.nextToken());
            } catch(NumberFormatException e) {
                errorstr = "Port value is not a number";
            }
        // The checks run in this order, so a missing hostname is reported even when the port was
        // bad too, and an explicit port of -1 is reported as missing.
        if(hostname==null)
            errorstr = "Missing hostname";
        else if((port==-1)&&(errorstr==null))
            errorstr = "Missing port";
        else if(errorstr==null) {
            Socket theSock = null;
            try {
                theSock = new Socket(hostname, port);
                ObjectOutputStream theOutStream = new ObjectOutputStream(theSock.getOutputStream());
                Connection conn = new Connection(theSock, theOutStream);
                // The field is copied to a local before locking because ExitStats may set it to
                // null; the test is repeated inside the lock since shutdown can happen between the
                // two reads.
                ArrayList conns = connections;
                if(conns==null)
                    errorstr = "Refused request because shutting down";
                else synchronized(conns) {
                    if(connections!=null) {
                        connections.add(conn);
                        text(1L, getClass().getName(), "Connection", "Connected to {0}:{1}", hostname, Integer.toString(port));
                        // Success returns here, skipping the error report below.
                        return;
                    } else
                        errorstr = "Refused request because shutting down";
                }
            } catch(Throwable t) {
                errorstr = "Error connecting ("+t.toString()+")";
            }
            // On any failure, a socket that was already opened is closed before the 400 response.
            if(theSock!=null)
                try {
                    theSock.close();
                } catch(Throwable ignored) {
                }
        }
        text(4L, getClass().getName(), "Error", "Error in command {0}:{1}", new String(content), errorstr);
        // The response echoes the request content and the reason with status 400.
        response.setStatus(400, "Error in command '"+new String(content)+"': "+errorstr);
    }

    class WriteStats implements Runnable {
        Stats[] stats;
        public long timeStamp;
        WriteStats(Stats[] stats, long timeStamp) {
            this.stats = stats;
            this.timeStamp = timeStamp;
        }
        public void run() {
            synchronized(connections) {
                for(int i=0; i<connections.size(); i++) {
                    Connection conn = (Connection)connections.get(i);
                    if(!conn.writeStats(this))
                        connections.remove(i--);
                }
            }
        }
    }
    /**
    * Send stats to connected machines.
    */
    public void processStats(Stats[] stats, long timeStamp) {
        if(stats.length==0) {
            text(4L, getClass().getName(), "Error", "Invalid stats array, length zero", null);
        }
        queue.enqueue(new WriteStats(stats, timeStamp));
    }
    class ExitStats implements Runnable {
        WaitObject wo;
        ExitStats(WaitObject wo) {
            this.wo = wo;
            // The count is raised here, before destroy enqueues the task, and lowered only as the
            // last step of run, after the queue is closed.
            wo.increment();
        }
        public void run() {
            text(1L, getClass().getName(), "Exit", "Destroying connections", null);
            synchronized(connections) {
                for(int i=0; i<connections.size(); i++) {
                    Connection conn = (Connection)connections.get(i);
                    try {
                        // "EXIT" is the last object written on each stream before it is closed;
                        // any error is ignored so the socket is still closed in finally.
                        conn.theOutStream.writeObject(new String("EXIT"));
                        conn.theOutStream.close();
                    } catch(Throwable ignored) {
                    } finally {
                        try {
                            conn.theSock.close();
                        } catch(Throwable ignored) {
                        }
                    }
                }
                connections.clear();
                // Nulling the field makes later doPost calls refuse new connections.
                connections = null;
            }
            queue.close();
            wo.decrement();
        }
    }
    /**
    * Closes all connections and waits until that is done.
    */
    public void destroy() {
        // destroy blocks on the WaitObject until the ExitStats task has run on the queue.
        WaitObject wo = new WaitObject();
        queue.enqueue(new ExitStats(wo));
        wo.waitForCompletion();
    }

}
