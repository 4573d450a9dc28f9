/*
 * Keeps a persistent queue of object names that still have to be pushed to a remote node, and
 * reports delivered names to ack pluggables. init builds the DistributorSink from the
 * configuration, reads or creates the status file, opens the on-disk hashtable and may start
 * background threads for idle ack flushing, startup requeueing and auto-suspend retries. queue
 * stores a clone of the key data and, while enabled, enqueues a PushTask through the
 * CDDOTaskHandler; deleteName removes the entry and adds the name to the ack list. Status lives in
 * the status field and in the first int of the status file, and most state changes are
 * synchronized on this instance.
 */
package com.ibm.webos.cddo;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.SelfDispatching;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daedalus.Daedalus;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.StringHashKey;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.TokenUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Distributes saved objects to a remote node.  Names still to be pushed are
 * kept in a hashtable on disk; delivered names are collected and sent as acks.
 * Status values: 0 enabled, 1 disabled, 2 suspended, 3 auto suspended.
 */
public class CDDODistributor extends DaemonPluggable implements SelfDispatching, StatsProducer, HttpHandler {

    /**
     * Appended to the per-pluggable directory, so the leading separator makes base + htodname a
     * file inside that directory.
     */
    static final String htodname = File.separatorChar + "distributor.htod";
    static final String statusname = File.separatorChar + "status";

    /**
    * NOT NLS-able
    */
    static final String pattern = "{2}: {1} {0}";

    /**
     *  NOT NLS-able
     */
    static final String VERSION = "daedalus";

    /**
     * Maps StringHashKey names to KeyData for pushes not yet confirmed; set to null by destroy,
     * which is why queue, deleteName, purgeName, queuePushTasks and doGet check for null.
     */
    protected HashtableOnDisk htod;
    /**
     * Supplies the configured values read here (ack names and limits, timeouts, compression,
     * initial status) and the connection check used by the retry thread.
     */
    protected DistributorSink http;
    protected CDDOTaskHandler handler;

    /**
     * If <= 0, acks are only sent on idle timeout, else every nn names.
     */
    protected int maxacklist = 0;
    /**
     * Stays null when no ack names are configured, and addToAckList then drops every name.
     */
    protected AckPluggable[] ackplug;
    /**
     * Names delivered since the last ack batch; sendAck empties it.
     */
    protected ArrayList acklist = new ArrayList();
    /**
     * Incremented once per ack batch, so batch ids run "0", "1", "2" and so on from each start.
     */
    protected long ackid = 0;
    /**
     * One of the four values in the class comment; writeStatus keeps the status file in step with
     * it.
     */
    protected int status;
    protected RandomAccessFile statusFile;

    /**
     * Set by sendAck and cleared by every idle check, so an ack is forced only when a whole idle
     * interval passes with no batch sent.
     */
    private boolean sent = false;

    /**
     * Filled lazily by classForName on first use and then reused.
     */
    static Class ackPluggableClass;

    /** 
     * Initialize configuration
     */
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);

        // The sink must be ready first because the status, the ack settings and the task handler
        // below all read from it.
        http = new DistributorSink();
        http.init(config);

        // Only the default; a status saved in the status file replaces it below.
        status = http.getInitialStatus();


        maxacklist = http.maxacklist;
        if (http.acknames != null) {
            // A failed ack lookup aborts init before the handler, directory or files are set up.
            if (!setAcks(http.acknames))
                throw new PluggableException("Error during initialization");
        }

        handler = new CDDOTaskHandler(this, http);

        String serverHome = getPluggableContext().getServerHome();
        // Each distributor gets its own directory under the server home; a name such as
        // "dist/east" becomes the nested directory dist then east.
        String dirName = getName().replace('/', File.separatorChar);
        String base = serverHome + File.separatorChar + dirName;

        File fv = new File(base);
        if (!fv.isDirectory())
            fv.mkdirs();

        // htodfn is kept pointing at the file being opened so the error message names the file
        // that failed.
        Object what = null;
        String htodfn = base + htodname;

        try {
            htodfn = base + statusname;
            File statusFileObj = new File(base + statusname);
            boolean fExisted = statusFileObj.exists();
            statusFile = new RandomAccessFile(statusFileObj, "rw");
            // A saved status wins over the configured one, so a disabled or suspended state
            // survives a restart.
            if (fExisted) {
                status = statusFile.readInt();
            } else {
                // A new status file gets the configured status as its single int.
                writeStatus(status); //Save the current status
            }

            htodfn = base + htodname;
            htod = new HashtableOnDisk(base + htodname);

        } catch (Exception e) {
            // Closing the status file on failure keeps no open handle behind when init throws.
            if (statusFile != null) {
                try {
                    statusFile.close();
                } catch (IOException ie) {
                }
                statusFile = null;
            }
            logConfigError(CDDOLog.Dist001, htodfn, e.toString(), CDDOLog.MsgFile);
            throw new PluggableException("Error accessing " + htodfn + ": " + e.toString());
        }

        // A distributor restarted while auto suspended resumes polling the remote node.
        if (getStatus() == 3) { // auto suspended
            runRetry();
        }

        // idle timeout thread forcing out pending acks
        if (ackplug != null && http.idletimeout > 0) {
            // Started only when acks are configured and idletimeout is positive; it loops forever,
            // so an idletimeout of 30 checks every 30000 ms.
            new Thread("itimeout" + getName()) {
                public void run() {
                    for (;;) {
                        try {
                            Thread.sleep(http.idletimeout * 1000);
                            checkIdleTimeout();
                        } catch (Throwable t) {
                            // Any error is logged and the loop goes on sleeping and checking.
                            exception(t);
                        }
                    }
                }
            }
            .start();
        }

        // requeue everything in the hash if run mode enabled
        if (getStatus() == 0) {
            // Polls once a second until the daemon reports it is completely initialized, so stored
            // names are not enqueued before the dispatching side is running.
            new Thread("queue" + getName()) {
                public void run() {
                    while (!Daedalus.daedalus.completelyInitialized) {
                        // wait until we really are started
                        try {
                            Thread.sleep(1000);
                        } catch (Throwable t) {
                            exception(t);
                        }
                    }
                    queuePushTasks();
                }
            }
            .start();
        }

        // Logged once each time init completes.
        text(2251799813685248L, this.getClass().getName(), "Info", "Starting distributor version {0}", VERSION, null);
    }

    public boolean sendCompressed() {
        return http.sendCompressed;
    }

    /**
     * Errors are only logged; the result is true in every case.
     */
    protected synchronized boolean clearHTOD() {
        if (htod != null)
            try {
                htod.clear();
            } catch (Exception e) {
                logConfigError(CDDOLog.Dist001, e.toString(), null, CDDOLog.MsgFile);
            }
        return true;
    }

    /**
     * Flushes only if no batch went out since the previous check and names are waiting, then
     * resets the flag for the next interval.
     */
    protected synchronized void checkIdleTimeout() {
        if (!sent && acklist.size() > 0) {
            text(1125899906842624L, this.getClass().getName(), "Info", "{0}: Forcing ack because idle timeout", getName(), null);
            sendAck();
        }
        sent = false;//Clear for next time
    }

    /**
     * Resolves each configured name to an AckPluggable; returns false on the first name that is
     * missing or that neither dispatches itself nor is system dispatching, leaving ackplug partly
     * filled.
     */
    boolean setAcks(String[] ackarr) {
        ackplug = new AckPluggable[ackarr.length];
        try {
            for (int i = 0; i < ackarr.length; i++) {
                // The AckPluggable class is looked up once and cached in the static field.
                ackplug[i] = (AckPluggable) getPluggableContext().getPluggable(ackarr[i], CDDODistributor.ackPluggableClass == null ? (CDDODistributor.ackPluggableClass = CDDODistributor.classForName("com.ibm.webos.api.AckPluggable")) : CDDODistributor.ackPluggableClass);
                if (ackplug[i] == null) {
                    localConfigError(CDDOLog.Dist003, new Object[] { IniFile.getIniFileInfo(this), (CDDODistributor.ackPluggableClass == null ? (CDDODistributor.ackPluggableClass = CDDODistributor.classForName("com.ibm.webos.api.AckPluggable")) : CDDODistributor.ackPluggableClass).getName(), ackarr[i] }, CDDOLog.MsgFile);
                    return false;
                }
                // Ack tasks are handed to the context's enqueue, so every target must be a
                // dispatching pluggable.
                if (!(ackplug[i] instanceof SelfDispatching) && !(ackplug[i] instanceof SystemDispatching)) {
                    localConfigError(CDDOLog.Dist004, new Object[] { IniFile.getIniFileInfo(this), ackplug[i].getPluggableConfig().getName() }, CDDOLog.MsgFile);
                    return false;
                }
            }
        } catch (PluggableException e) {
            // Configuration exceptions are handled by the wrapper and turned into a false result.
            DaemonPluggableWrap.handlePluggableException(e);
            return false;
        }
        return true;
    }

    /**
     * Task handling and the sink are stopped first so no task touches the hashtable while it
     * closes; if htod.close throws, the status file stays open and both fields keep their values.
     */
    public synchronized void destroy() {
        // first, stop the processing of both.
        handler.destroy();
        http.destroy();

        try {
            htod.close();
            statusFile.close();
            htod = null;
            statusFile = null;
        } catch (IOException ie) {
        }
    }

    public Stats getStats() {
        IOStats st = new IOStats(getName());
        // Sink I/O figures and task figures are merged into one IOStats object.
        http.getIOStats(st);
        getTaskStats(st);
        st.type = "distributor";
        // The queue size is read only when the status in the stats is nonzero, under the lock
        // because destroy can null htod concurrently.
        if (st.status != 0) {
            synchronized (this) {
                if (htod != null) {
                    st.totalQueued = htod.size();
                }
            }
        }
        return st;
    }

    public boolean getTaskStats(TaskStats ts) {
        return handler.getTaskStats(ts);
    }

    /**
     * The in-memory status changes even when the file is gone or the write fails; seeking to 0
     * overwrites the single stored int.
     */
    protected synchronized void writeStatus(int status) {
        this.status = status;
        if (statusFile == null)
            return;
        try {
            statusFile.seek(0);
            statusFile.writeInt(this.status);
        } catch (IOException ie) {
            logConfigError(CDDOLog.Dist002, TaskStats.convertStatus(this.status), ie.toString(), CDDOLog.MsgFile);
        }
    }

    /**
     * Queue a push for later processing.
     */
    public synchronized boolean queue(String keyval, KeyData keydata) {
        // Names the sink does not forward count as success without being stored.
        if (!http.needsForwarding(keyval)) {
            //Only traced, as this happens for every key processed
            text(1125899906842624L, this.getClass().getName(), keydata.id, pattern, new Object[] {  keyval, "not forwardd", getName() });
            return true;
        }

        // nothing to do when disabled
        if (getStatus() == 1) return true;
        // After destroy the push cannot be stored, and false lets the caller report the error.
        if (htod == null) return false;

        try {
            StringHashKey wrap = new StringHashKey(keyval);
            // A name already pending keeps its first KeyData; the newer version is only logged, so
            // a name is pushed once until it is deleted.
            if (htod.containsKey(wrap)) {
                KeyData prior = (KeyData) htod.get(wrap);
                text(2251799813685248L, this.getClass().getName(), CDDODistributor.this.getName(), "{0}-{1} New version of object {2} overlaid version {3}-{4}", new Object[] { keydata.eid, keydata.id, wrap, prior.eid, prior.id });
                // the push already queued is left as it is.
            } else {
                String opcode = "saved only  ";
                // CDDOSavefile passes the same KeyData to every distributor, so clearing zipsuffix
                // on a clone keeps one distributor's setting from reaching the others.
                keydata = keydata.getClone();
                // drop the gzip suffix when this distributor does not send compressed data
                if (!sendCompressed()) {
                    keydata.zipsuffix = null;
                }
                htod.put(wrap, keydata);
                // While suspended or auto suspended the name is only saved; queuePushTasks
                // enqueues it when the distributor is enabled.
                if (getStatus() == 0) {
                    opcode = "saved/queued";
                    queueTask(wrap.toString(), keydata);
                }
                text(1125899906842624L, this.getClass().getName(), keydata.id, pattern, new Object[] {  keyval,opcode , getName()});
            }
        } catch (Exception e) {
            // A hashtable error is reported as fatal and the push is refused.
            handleHashtableFatal(keydata.id, "CDDODistributor:queue", e);
            return false;
        }
        return true;
    }

    public synchronized void deleteName(String keyval) {
        // Deletions are ignored while disabled, and no ack is sent for them.
        if (getStatus() == 1)
            return;
        if (htod == null) return;
        try {
            StringHashKey wrap = new StringHashKey(keyval);
            if (htod.containsKey(wrap)) {
                if (!htod.remove(wrap)) {
                    throw new Exception("Unexpected failure during remove");
                }
            } else {
                // A name missing from the hashtable is only warned about and is still acked below.
                text(2L, this.getClass().getName(), "Warning", "{1}: {0} unexpectedly deleted from HTOD", keyval, getName());
            }
            text(1125899906842624L, this.getClass().getName(), "", pattern, new Object[] { keyval, "deleted     ", getName() });
        } catch (Exception e) {
            // A failed remove is reported as fatal, but the name is still acked.
            handleHashtableFatal("", "CDDODistributor:deleteName", e);
        }
        // Reached in every case that is not disabled or after destroy, including after a hashtable
        // error.
        addToAckList(keyval);
    }

    /**
     * Adds a name to the ack list, sending the acks once maxacklist is reached.
     */
    public synchronized void addToAckList(String keyval) {
        // Without ack pluggables no list is kept at all.
        if (ackplug == null) return;
        acklist.add(keyval);

        // With maxacklist at 0 or below only the idle thread sends; with 50, the 50th name added
        // sends the batch.
        if (maxacklist <= 0) return;

        if (acklist.size() >= maxacklist)
            sendAck();
    }

    /**
     * Joins the names with a space after each, so "a" and "b" become "a b ", and sends one Ack
     * with one id to every ack pluggable.
     */
    protected synchronized void sendAck() {
        if (acklist.size() == 0)
            return;

        StringBuffer coalesce = new StringBuffer();
        for (int i = 0; i < acklist.size(); i++) {
            coalesce.append((String) acklist.get(i));
            coalesce.append(' ');
        }
        // Names are cleared before enqueueing, so a batch whose enqueue fails is not retried.
        acklist.clear();
        String newid = String.valueOf(ackid++);
        Ack ack = new Ack("M1162", new Object[] { coalesce } ,newid, newid, getName(),"com_ibm_webos_daedalus_DaedalusMsg");
        for (int i = 0; i < ackplug.length; i++) {
            // Each pluggable gets its own AckTask, but all of them wrap the same Ack object and
            // id.
            AckTask task = new AckTask(new Ack[] { ack }, newid);
            try {
                getPluggableContext().enqueue(ackplug[i], task);
            } catch (DispatchingException e) {
                text(4L, this.getClass().getName(), "Error", "Error queueing ack task {0}", e.toString(), null);
            }
        }
        // Marks activity so the next idle check does not force another send.
        sent = true;
    }

    /**
     * Reports a fatal hashtable error and logs the exception.
     */
    protected void handleHashtableFatal(String id, String mname, Exception e) {
        // Reports through the daemon's shared fatal handler and also logs the exception here.
        Daedalus.handleHashtableFatal(id, mname, e);
        exception(e);
    }

    /* **********************
     * Task handling, delegated to the CDDOTaskHandler.
     ************************ */

    public boolean deferTask(Task task, int retrytime) {
        // Deferral, requeueing, enqueueing and failure handling are all delegated to the
        // CDDOTaskHandler built in init.
        return handler.deferTask(task, retrytime);
    }

    public void requeue(Task task) {
        handler.requeue(task);
    }

    public void enqueue(Task task) {
        handler.enqueue(task);
    }

    public void handleFailedTask(Task task) {
        handler.handleFailedTask(task);
    }

    public boolean isEnabled() {
        // Returns true in every status; the status field, not this method, controls pushing.
        return true;
    }

    /**
     * Only 0, 1 and 2 are accepted; 3 is entered only through autoSuspend, and true is returned
     * even when the target state was already set.
     */
    public boolean changeStatus(int status) {
        boolean retval = true;
        if (status == 0) {
            enable();
        } else if (status == 1) {
            disable();
        } else if (status == 2) {
            suspend();
        } else {
            retval = false;
        }
        return retval;
    }

    public int getStatus() {
        return status;
    }

    public boolean shouldDefer() {
        // Only an enabled distributor asks for deferred retries.
        return getStatus() == 0;
    }

    public synchronized boolean autoSuspend() {
        // Only an enabled distributor can auto suspend; the retry thread started here re-enables
        // it once the remote node answers.
        if (getStatus() != 0) {
            return false;
        }
        text(2251799813685248L, this.getClass().getName(), "Info", "{0}: Changing to Auto Suspend State", getName(), null);
        writeStatus(3);
        runRetry();
        return true;
    }

    public synchronized boolean suspend() {
        // Works from any other state, including auto suspended; no retry thread is started, so
        // only an explicit enable resumes pushing.
        if (getStatus() == 2) {
            return false;
        }
        text(2251799813685248L, this.getClass().getName(), "Info", "{0}: Changing to Suspended State", getName(), null);
        writeStatus(2);
        return true;
    }

    /**
     * Re-enables the distributor if it is auto suspended.
     */
    public synchronized boolean autoEnable() {
        // Only the auto suspended state is left this way, so a manual suspend or disable made
        // during retries is not undone.
        if (getStatus() != 3) {
            return false;
        }
        return enable();
    }

    public synchronized boolean enable() {
        // Enabling from any other state requeues every name stored in the hashtable.
        if (getStatus() == 0) {
            return false;
        }
        text(2251799813685248L, this.getClass().getName(), "Info", "{0}: Changing to Enabled State", getName(), null);
        writeStatus(0);
        queuePushTasks();
        return true;
    }

    /**
     * Disable the distributor and remove any hash entries
     */
    public synchronized boolean disable() {
        // Clearing the hashtable discards every pending push, and later queue calls return true
        // without storing.
        if (getStatus() == 1) {
            return false;
        }
        text(2251799813685248L, this.getClass().getName(), "Info", "{0}: Changing to Disabled State", getName(), null);
        writeStatus(1);
        clearHTOD();
        return true;
    }

    /**
     * The run method for AUTO_SUSPENDED
     * Run the loop while we either get a good connection (change to enabled)
     * or until the status changes.  Sleeping for X sec between checks
     */
    public void runRetry() {
        // With no positive retry time no thread starts, and the distributor stays auto suspended
        // until its status is changed another way.
        if (http.autoDeferTime <= 0)
            return;

        new Thread() {
            public void run() {
                // Each pass checks the connection before sleeping; with autoDeferTime 10 a failed
                // check waits 10000 ms, and the loop ends once the status is no longer auto
                // suspended.
                while (getStatus() == 3) {
                    if (http.sendCheck()) {
                        autoEnable();
                        break;
                    }
                    try {
                        Thread.sleep(http.autoDeferTime * 1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }.start();
    }

    /**
     * Queues a push for every name in the hashtable, at startup and when
     * the distributor is enabled.
     */
    protected synchronized void queuePushTasks() {

        // After destroy there is nothing to requeue.
        if (htod == null) {
            return;
        }

        try {
            // Holds the lock for the whole walk; an exception on any entry stops the remaining
            // entries from being queued.
            Iterator it = htod.keyIterator();
            while (it.hasNext()) {
                Object wrap = it.next();
                KeyData keydata = (KeyData) htod.get(wrap);

                text(1125899906842624L, this.getClass().getName(), keydata.id, pattern, new Object[] {  wrap.toString() , "Queue push  ", getName() });

                queueTask(wrap.toString(), keydata);
            }
        } catch (Exception e) {
            handleHashtableFatal("", "CDDODistributor:queuePushTasks", e);
        }
    }

    /**
     * Add a new task to the task queue for this node 
     * @param fn name of the object to push
     */
    private void queueTask(String fn, KeyData keydata) {
        // Goes through this class's enqueue, which hands the task to the CDDOTaskHandler.
        enqueue(new PushTask(fn, keydata, this));
    }

    public void localConfigError(String msgCode, Object[] args, String bundle) {
        // Logged as a configuration error under the message code from CDDOLog.
        message(4L, this.getClass().getName(), "ErrorConfig", msgCode, args, bundle);
    }

    public void doPost(HttpDaemonRequest req, HttpDaemonResponse resp) {
        //Parse Content for commands from client
        //With simple syntax: -purge key
        String estring = "Bad Request";
        // The only command is "-purge" with a name, as in "-purge /docs/a.html"; any other body
        // gets status 400.
        byte[] content = req.getContent();
        if (content == null) {
            resp.setStatus(400, "No Content Received");
            return;
        }
        // The body is decoded with the platform default charset and split on whitespace.
        String cmd = new String(content);
        StringTokenizer st = new StringTokenizer(cmd);
        text(2251799813685248L, this.getClass().getName(), getName(), "Parsing command {0}", cmd, null);

        if (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (TokenUtil.abbrev(token, "-purge", 2)) {
                if (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    if (purgeName(key)) {
                        resp.setStatus(200, "Command complete");
                        return;
                    } else {
                        estring = "Could not purge object " + key;
                    }
                } else
                    estring = "Missing name of object to purge";
            } else
                estring = "Unknown command " + token;
        }
        // Also reached for a body with no tokens, which keeps the default "Bad Request" text.
        resp.setStatus(400, estring);
    }

    /** 
     * Removes a name from the hashtable; false if it was not there or could not be removed.
     */
    protected synchronized boolean purgeName(String keyval) {
        // Unlike deleteName, this works in any status and adds nothing to the ack list.
        if (htod == null) return false;
        try {
            StringHashKey wrap = new StringHashKey(keyval);
            if (htod.containsKey(wrap)) {
                if (!htod.remove(wrap)) {

                    text(4L, this.getClass().getName(), "Error", "{1}: Could not remove {0}", keyval, getName());
                    return false;
                }
            } else {
                return false;
            }
            text(2251799813685248L, this.getClass().getName(), "", pattern, new Object[] { keyval, "deleted     ", getName() });
        } catch (Throwable e) {
            exception(e);
            return false;
        }
        return true;
    }

    // lists all names in the htod
    public synchronized void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
        // Writes one pending name per line, or a shutdown notice once destroy has nulled the
        // hashtable.
        PrintWriter w = new PrintWriter(resp.getOutputStream());
        if (htod != null)
        try {
            Iterator it = htod.keyIterator();
            while (it.hasNext()) {
                w.println(it.next().toString());
            }

        } catch (Exception e) {
            exception(e);
        } else 
            w.println("In shutdown, wait for restart");
        w.close();
        resp.setStatus(200, "Status follows");
        resp.setHeader("Content-Type", "text/plain");

    }

    /** 
     * Class lookup for the cached class field.
     */
    static Class classForName(String classname) {
        // Turns the checked ClassNotFoundException into an error, so callers need no catch.
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        } 
    }

}
