/*
 * Runs a daemon that keeps asynchronous requests in a shared table, gives each one an ID from a
 * counter stored in a file under the root directory, and replays saved request files when it
 * starts. verifyDaemon creates the root and hash directories and opens the counter file.
 * startThreads recovers saved requests, starts the base threads and then runs commands that were
 * queued earlier with queueDoCommand. The admin methods find a request or pluggable by the
 * request's first item and report the outcome as a warning or error on that request. getMem takes
 * from a memory budget guarded by memLock and relMem gives it back; removeRequest checks the
 * budget once the table is empty. When job-state consumers are configured, a reflector forwards
 * request arrivals, changes, purges and completions to them.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.JobStatePluggable;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.daemon.DaemonPluggableConfig;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.daemon.DeferredDispatcher;
import com.ibm.webos.daemon.ObjectStoreInterface;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.plugin.Logger;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Daedalus extends Daemon implements DaedalusLog {
    /**
     * Thread count for the shared FIFO queue. A value of zero or less means startThreads creates
     * no global queue, so globalFIFOQueue stays null.
     */
    public int globalThreads = 10;
    /**
     * Set to true by doTerminate and read through isQuiescent. Nothing in this class sets it back
     * to false.
     */
    boolean quiescent = false;
    /**
     * Set at the end of startThreads, after recovery and the base threads, but before queued
     * commands run.
     */
    public boolean completelyInitialized = false;
    /**
     * Commands queued by queueDoCommand. runDoCommandQueued runs them and then sets the list to
     * null.
     */
    ArrayList docommand = new ArrayList();
    /**
     * When the counter is above this value and the request table empties, removeRequest resets the
     * counter to -1, so the next ID issued is 0.
     */
    int requestLimit = 10000000;
    /**
     * File-name prefix for saved requests. The request ID is appended directly, so ID 42 is saved
     * as recover_42 under root.
     */
    public static final String recoverPrefix = "recover_";

    /**
     * Starts as a relative name; verifyDaemon resolves it against home and creates the directory.
     */
    String root = "root";
    String hashfiles = "hashfiles";
    /**
     * Delay passed to the DeferredDispatcher, which is only built when maxRetry is nonzero.
     */
    int deferTime = 60;

    protected String adminauthname = null;
    HttpAuthPluggable adminauth = null;

    protected String[] jobstatenames = null;
    private JobStateReflector reflector = null;

    public static void main(String args[]) {
        // All the work happens in the constructor, which ends by calling run.
        new Daedalus(args);
    }

    public Daedalus(String []args) {
        // Sets the static instance before run, so code reached during startup can already use
        // Daedalus.daedalus.
        daedalus = this;

        version = "Daedalus 02122001A";
        daemonStanzaName = "daedalus";
        configname = "daedalus.ini";
        logname = "daedalus.log";
        defaultContentType = "application/x-trigger-content";

        Logger.defaultLogname = "daedalus.log";

        // Hands control to the base class with the daemon name, config file and log defaults set
        // above.
        run(args);
    }

    public boolean config() {
        // Daedalus wiring is done only after the base configuration succeeds; a false return from
        // either step stops configuration.
        boolean doconfigure = super.config();
        if (!doconfigure) {
            return false;
        }

        if (adminauthname != null) {
            try {
                // The pluggable named admin must be an AdminHandler. A lookup failure is logged as
                // text and makes config return false.
                AdminHandler adminh = (AdminHandler)context.getPluggable("admin", AdminHandler.class);
                adminh.setHttpAuth(adminauthname);
            } catch (PluggableException e) {
                text(4L, null, "ERROR", e.getMessage(), null);
                return false;
            }
        }

        if (jobstatenames != null) {
            JobStatePluggable []jobpluggs = new JobStatePluggable[jobstatenames.length];

            // Each configured name must resolve to a JobStatePluggable. A PluggableException is
            // passed to the wrapper's handler and leaves jobplug null, so it falls into the same
            // DD19 check. The first name that fails ends configuration.
            for (int i = 0; i < jobstatenames.length; i++) {
                JobStatePluggable jobplug = null;
                try {
                    jobplug = (JobStatePluggable)context.getPluggable(jobstatenames[i], JobStatePluggable.class);
                } catch (PluggableException e) {
                    DaemonPluggableWrap.handlePluggableException(e);
                }

                if (jobplug == null) {
                    Object []args = {"JobStatePluggable", jobstatenames[i], daemonStanzaName};
                    logConfigError("DD19", args);
                    return false;
                }

                jobpluggs[i] = jobplug;
            }

            // The reflector exists only when job-state consumers are configured. Without it, every
            // reflect call and the hooks in addRequest and removeRequest do nothing.
            reflector = new JobStateReflector(jobpluggs, log);
        }

        return true;
    }

    protected void createContext() {
        super.createContext();

        // Adds the Daedalus keyword creators once the base context exists.
        DaedalusKeywords.createDefaultCreators(creators);
    }

    /**
     * Last ID handed out. A value of -1 means none has been issued yet, so the first
     * getNextRequestID returns 0.
     */
    int currentReq = -1;
    /**
     * Stays open for the life of the daemon. Its first four bytes hold currentReq as a big-endian
     * int.
     */
    RandomAccessFile reqidFile;

    protected void startThreads() {
        if (globalThreads > 0) {
            // Created before recoverQueue so the queue is in place before any requests are
            // requeued.
            globalFIFOQueue = new FIFODispatcherQueue("global", globalThreads, log);
        }

        // Recovery runs before the base threads start. The saved commands run only after
        // completelyInitialized is set.
        recoverQueue();
        super.startThreads();
        completelyInitialized = true;
        runDoCommandQueued();
    }

    protected boolean verifyDaemon() {
        // A log class-name length that is zero or less is rejected before any base verification.
        if (plugClassLength <= 0) {
            Object []args = {"", Integer.toString(plugClassLength), "log-pluggable-classname-len"};
            logConfigError("DD01", args);
            return false;
        }

        if (!super.verifyDaemon())
            return false;

        // A maxRetry of zero turns deferral off. A negative value means unlimited retries
        // (Integer.MAX_VALUE). Any nonzero value builds the deferred queue using deferTime.
        if (maxRetry != 0) {
            if (maxRetry < 0) {
                maxRetry = Integer.MAX_VALUE;
            }
            deferQueue = new DeferredDispatcher("DeferQueue", deferTime);
        }

        // Both directories are resolved against home and created here; verification fails if
        // either cannot be created.
        root = FileUtil.makeRelativeToHome(home, root);

        if (!FileUtil.createDirectory(root)) {
            logConfigError("DD001", "root", root);
            return false;
        }

        hashfiles = FileUtil.makeRelativeToHome(home, hashfiles);
        if (!FileUtil.createDirectory(hashfiles, true)) {
            logConfigError("DD001", "hashfiles", hashfiles);
            return false;
        }

        // The memory budget starts full, using the throttle value read from configuration.
        memAvail = memRequestThrottle;

        File reqfile = new File(root + File.separatorChar + "current_requestid");

        // Existence is checked before the RandomAccessFile is opened, because opening it in rw
        // mode creates the file. A new file gets the initial -1 written. An existing file shorter
        // than four bytes makes readInt throw EOFException, which is logged as DD009 and fails
        // verification.
        boolean exists = reqfile.exists();
        try {
            reqidFile = new RandomAccessFile(reqfile, "rw");
            if (exists) {
		currentReq = reqidFile.readInt();
            } else {
		writeCurrentReq();
            }
        } catch (IOException e) {
            logConfigError("DD009", reqfile.getName(), e.toString());
            return false;
        }

        return true;
    }

    /**
     * Seeking to zero overwrites the same four bytes every time, so the file always holds only the
     * latest counter. Errors are logged and not rethrown, so the in-memory counter keeps
     * advancing.
     */
    private void writeCurrentReq() {
        try {
            reqidFile.seek(0);
            reqidFile.writeInt(currentReq);
        } catch (IOException e) {
            logConfigError("DD010", Integer.toString(currentReq), e.toString());
        }
    }

    public void doTerminate(AdminRequest adminreq) {
        message(1L, getClass().getName(), "Exit", "DD002", null);
        // Set before shutdown starts, so isQuiescent reports true from this point on.
        quiescent = true;

        // An immediate terminate is queued directly. Otherwise runTerminate runs on its own
        // thread, so the admin request returns without waiting for handlers to close.
        if (adminreq.termNow) {
            adminreq.setWarning("M1104", null);
            queueTerminate();
        } else {
            adminreq.setWarning("M1115", null);
            Thread thd = new Thread("Terminate") {
                    public void run() {
                        runTerminate();
                    }
                };
            thd.start();
        }
    }

    public void runTerminate() {
        // Every DaedalusHandler pluggable gets the same WaitObject. waitForCompletion blocks until
        // they have closed, and only then is the base shutdown called. A PluggableException from
        // one pluggable is logged and the loop moves on to the next.
        WaitObject waitobj = new WaitObject();

        for (Iterator plugiter = pluggables.values(); plugiter.hasNext(); ) {
            DaemonPluggableConfig deplug = (DaemonPluggableConfig)plugiter.next();

            try {
                Pluggable plug = deplug.getPluggable();
                if (plug instanceof DaedalusHandler) {
                    DaedalusHandler dedhand = (DaedalusHandler)plug;
                    dedhand.close(waitobj);
                }
            } catch (PluggableException e) {
                exception(e);
            }
        }

        waitobj.waitForCompletion();

        shutdown();
    }

    public void shutdown(WaitObject waitobj) {
        message(1L, getClass().getName(), "Exit", "DD003", null);

        // Passes the caller's WaitObject to each DaedalusODG pluggable. This method does not wait
        // for them itself.
        for (Iterator plugiter = pluggables.values(); plugiter.hasNext(); ) {
            DaemonPluggableConfig deplug = (DaemonPluggableConfig)plugiter.next();

            try {
                Pluggable plug = deplug.getPluggable();

                if (plug instanceof DaedalusODG) {
                    DaedalusODG dedhand = (DaedalusODG)plug;
                    dedhand.shutdown(waitobj);
                }
            } catch (PluggableException e) {
                exception(e);
            }
        }
    }

    public static void handleODGFatal(String conname, String tname, ODGFatalException e) {
        // Both entry points end in handleFatal, which ends the process.
        handleFatal(conname, tname, e);
    }

    public static void handleHashtableFatal(String conname, String tname, Exception e) {
        handleFatal(conname, tname, e);
    }

    /**
     * Closes the log before exiting the process with a non-zero status.
     */
    private static void handleFatal(String conname, String tname, Exception e) {
        // Logs the exception under conname, then a fatal message naming tname and the version,
        // before closing the log and exiting with status 1.
        exception(conname, e);
        message(8L, Daedalus.class.getName(), "Fatal", "DD004", tname, version);
        Daemon.log.close();
        System.exit(1);
    }

    public void wrapLog(DaedalusRequest dedreq) {
        // Each log operation's boolean result chooses between a success warning and a failure
        // warning on the request.
        if (log.wrapLog()) {
            dedreq.setWarning("M1105", null);
        } else {
            dedreq.setWarning("M2105", null);
        }
    }

    public void startLog(DaedalusRequest dedreq) {
        if (log.startLogging()) {
            dedreq.setWarning("M1106", null);
        } else {
            dedreq.setWarning("M2106", null);
        }
    }

    public void stopLog(DaedalusRequest dedreq) {
        if (log.stopLogging()) {
            dedreq.setWarning("M1107", null);
        } else {
            dedreq.setWarning("M2107", null);
        }
    }

    /**
     * Synchronized so each caller gets a distinct ID. The new value is written to the file before
     * it is returned, and totalRequests counts it. For example, a counter of 7 becomes 8, 8 is
     * stored, and 8 is returned.
     */
    public synchronized int getNextRequestID() {
        currentReq++;

        writeCurrentReq();

        totalRequests++;
        return currentReq;
    }

    public void purgeRequest(DaedalusRequest dedreq) {
        // The request's first item is the ID key as a string. purge returns a description of any
        // parts that failed, and a non-empty result adds a second warning.
        String id = dedreq.getItem1();
        AsyncRequest asreq = (AsyncRequest)requests.get(id);

        if (asreq != null) {
            String failed = asreq.purge();
            dedreq.setWarning("M1108", new Object[] {id});
            if (failed != null && failed.length() > 0) {
                dedreq.setWarning("M1114", new Object[] {failed});
            }
        } else {
            dedreq.setError("M9141", new Object[] {"Request", id});
        }
    }

    public void queryRequest(DaedalusRequest dedreq) {
        // An unknown ID gives the same M9141 error as purgeRequest.
        String id = dedreq.getItem1();
        AsyncRequest asreq = (AsyncRequest)requests.get(id);

        if (asreq != null) {
            asreq.query(dedreq);
        } else {
            dedreq.setError("M9141", new Object[] {"Request", id});
        }
    }

    public void changeSink(DaedalusRequest dedreq) {
        // The lookup is limited to SinkPluggable. A name that doesn't resolve to that type comes
        // back null, and changeHandler reports it as not found.
        Pluggable sinkplug = getPluggableInternal(dedreq.getItem1(), SinkPluggable.class);
        changeHandler(dedreq, sinkplug, "Sink");
    }

    public void changeAck(DaedalusRequest dedreq) {
        Pluggable sinkplug = getPluggableInternal(dedreq.getItem1(), AckPluggable.class);
        changeHandler(dedreq, sinkplug, "Ack");
    }

    public void changeStatus(DaedalusRequest dedreq) {
        Pluggable sinkplug = (Pluggable)getPluggableInternal(dedreq.getItem1(), Pluggable.class);
        changeHandler(dedreq, sinkplug, "Pluggable");
    }

    /**
     * Gives one of three outcomes: not found (an error), status changed (M1170), or the context
     * refused the change (a warning naming the status it was asked for).
     */
    private void changeHandler(DaedalusRequest dedreq, Pluggable sinkplug, String pluggabletype) {
        if (sinkplug == null) {
            dedreq.setError("M9141", new Object[] {pluggabletype, dedreq.getItem1()});
        } else if (context.changeStatus(sinkplug, dedreq.getStatus())) {
            dedreq.setWarning("M1170", new Object[] {pluggabletype, dedreq.getItem1()});
        } else {
            dedreq.setWarning("M9143", new Object[] {pluggabletype, dedreq.getItem1(), TaskStats.convertStatus(dedreq.getStatus())});
        }
    }

    public void changeSinkPriority(DaedalusRequest dedreq) {
        int priority;
        try {
            // The priority in the second item is parsed before the handler lookup, so a value such
            // as abc fails with M9142 without touching any handler. Only an UpdateSinkHandler
            // accepts the new priority; any other handler type is an error.
            priority = Integer.parseInt(dedreq.getItem2());
        } catch (NumberFormatException e) {
            dedreq.setError("M9142", new Object[] {"priority", dedreq.getItem2()});
            return;
        }

        HttpHandler httpHandler = getHttpHandler(dedreq.getItem1());
        if (httpHandler == null) {
            dedreq.setError("M9141", new Object[] {"handler", dedreq.getItem1()});
        } else if (httpHandler instanceof UpdateSinkHandler) {
            UpdateSinkHandler usHandler = (UpdateSinkHandler) httpHandler;
            usHandler.setSinkPriority(priority);
            dedreq.setWarning("M1171", new Object[] {"handler", dedreq.getItem1(), Integer.toString(priority)});
        } else {
            dedreq.setError("M9141", new Object[] {"update-sink handler", dedreq.getItem1()});
        }
    }
    
    public void queryAll(DaedalusRequest dedreq) {
        // Iterates over a shallow copy of the table, so requests can be added or removed while
        // each one is queried. An empty table gives warning M1150.
        Hashtable reqs = (Hashtable)requests.clone();

        boolean hasone = false;
        for (Iterator iter = reqs.entrySet().iterator(); iter.hasNext(); ) {
            hasone = true;

            Map.Entry ent = (Map.Entry)iter.next();
            AsyncRequest asreq = (AsyncRequest)ent.getValue();
            asreq.query(dedreq);
        }

        if (!hasone) {
            dedreq.setWarning("M1150", null);
        }
    }

    public void queryAll(PrintWriter writer) {
        // Same approach as the request form, but writes HTML table rows and a placeholder row when
        // the table is empty.
        Hashtable reqs = (Hashtable)requests.clone();

        boolean hasone = false;
        for (Iterator iter = reqs.entrySet().iterator(); iter.hasNext(); ) {
            hasone = true;

            Map.Entry ent = (Map.Entry)iter.next();
            AsyncRequest asreq = (AsyncRequest)ent.getValue();
            asreq.query(writer);
        }

        if (!hasone) {
            writer.println("<TR><TD>No active requests</TD></TR>");
        }
    }

    /**
     * Active requests keyed by AsyncRequest.getID(). Hashtable methods lock the table itself, and
     * removeRequest relies on that lock.
     */
    Hashtable requests = new Hashtable();

    public void addRequest(AsyncRequest asreq) {
        // The request is visible in the table before the job-state consumers hear about it.
        requests.put(asreq.getID(), asreq);

        if (reflector != null) {
            reflector.jobReceived(asreq);
        }
    }

    protected String getExternalID(String id) {
        // Returns null for an unknown ID; otherwise returns the request's trigger ID.
        AsyncRequest asreq = (AsyncRequest)requests.get(id);
        if (asreq == null) {
            return null;
        }
        return asreq.getTrigID();
    }

    public void reflectMeta(String requestID, String key, String value) {
        if (reflector != null) {
            reflector.metaChanged(requestID, key, value);
        }
    }

    public void reflectState(String requestID, int subrequests) {
        if (reflector != null) {
            reflector.stateChanged(requestID, subrequests);
        }
    }

    public void reflectPurged(String requestID) {
        if (reflector != null) {
            reflector.jobPurged(requestID);
        }
    }

    public ObjectStoreInterface getObjectStoreFromID(String reqid, Content cont) {
        // Both a null ID and an ID that is not in the table throw IllegalStateException instead of
        // returning null.
        if (reqid == null) {
            throw new IllegalStateException("Found null ID");
        }

        AsyncRequest asreq = (AsyncRequest)requests.get(reqid);

        if (asreq == null) {
            throw new IllegalStateException("Missing object store id found " + reqid);
        }

        return asreq.getObjectStore(cont);
    }

    public String getHashdir() {
        return hashfiles;
    }

    /**
     * Remaining budget, in the units returned by Content.size(). It is only read and changed while
     * holding memLock, except for the check in removeRequest.
     */
    int memAvail;
    Object memLock = new Object();

    public boolean getMem(Content content) {
        synchronized (memLock) {
            // The test is strictly less than, so content exactly as large as the remaining budget
            // is refused. With 100 left, a size of 100 returns false and a size of 99 leaves 1.
            int contentSize = content.size();

            if (contentSize < memAvail) {
                memAvail -= contentSize;
                return true;
            } else {
                return false;
            }
        }
    }

    public void relMem(int difference) {
        synchronized (memLock) {
            // The amount is added first and then checked. If the total goes past the throttle,
            // IllegalStateException is thrown.
            memAvail += difference;
            if (memAvail > memRequestThrottle) {
                throw new IllegalStateException("Released too much memory - size=" + difference + " curMem=" + memAvail);
            }
        }
    }

    public void removeRequest(AsyncRequest asreq) {
        // Holding the table's lock keeps the emptiness check and counter reset from interleaving
        // with addRequest, which locks the same Hashtable.
        synchronized (requests) {
            requests.remove(asreq.getID());

            if (reflector != null) {
                reflector.jobComplete(asreq.getID());
            }

            if (requests.isEmpty()) {
                synchronized (this) {
                    // Uses the same monitor as getNextRequestID. For example, with a limit of
                    // 10000000 and a counter of 10000001, the counter becomes -1 and the next ID
                    // is 0.
                    if (currentReq > requestLimit) {
                        currentReq = -1;
                        writeCurrentReq();
                    }
                }

                // With no active requests, all memory should have been returned. Any difference
                // from the throttle is logged as DD005.
                if (memAvail != memRequestThrottle) {
                    message(4L, getClass().getName(), "Error", "DD005", Integer.toString(memAvail), Integer.toString(memRequestThrottle));
                }
            }
        }
        // The recovery file is deleted after the lock is released, using the numeric request ID.
        removeDaedalusRequest(asreq.getRequestID());
    }

    public boolean saveDaedalusRequest(int reqid, String handlername, String parameter) {
        // Saves to root/recover_<reqid>, the same path that removeDaedalusRequest deletes and
        // recoverQueue scans.
        return DaedalusRequestRecover.saveDaedalusRequestRecover(root + File.separatorChar + recoverPrefix + reqid, reqid, handlername, parameter);
    }

    public void removeDaedalusRequest(int reqid) {
        File reqfile = new File(root + File.separatorChar + recoverPrefix + reqid);
        // A file that does not exist is ignored, so removing a request twice is harmless.
        if (reqfile.exists()) {
            reqfile.delete();
        }
    }

    public void queueDoCommand(DaedalusHandler dhand, String cmd) {
        docommand.add(new DoCommandObject(dhand, cmd));
    }

    public void runDoCommandQueued () {
        // A status above 299 counts as a failure, and the text returned in cret is logged as an
        // error.
        for (int i = 0; i < docommand.size(); i++) {
            DoCommandObject dcoobj = (DoCommandObject)docommand.get(i);

            CharArray cret = new CharArray();
            if (dcoobj.hand.doCommand(dcoobj.cmd, cret) > 299) {
                text(4L, getClass().getName(), "Error", cret.toString(), null);
            }
        }

        docommand.clear();
        docommand = null;
    }

    public void recoverQueue() {
        ArrayList files = new ArrayList();
        File dir = new File(root);
        // list returns null when root is not a readable directory; recovery then logs DD006 and
        // stops.
        String []flist = dir.list();
        if (flist == null) {
            message(2L, getClass().getName(), "Warning", "DD006", root, null);
            return;
        }

        for (int i = 0; i < flist.length; i++) {
            if (flist[i].startsWith(recoverPrefix)) {
                DaedalusRequestRecover dedreq = new DaedalusRequestRecover(root + "/" + flist[i]);
                // Files whose parsed ID is -1 are skipped.
                if (dedreq.ID != -1) {
                    files.add(dedreq);
                }
            }
        }

        // Sorted using DaedalusRequestRecover's own ordering before any request is requeued.
        Collections.sort(files);

        DaedalusRequestRecover dedreq = null;

        for (Iterator iter = files.iterator(); iter.hasNext(); ) {
            dedreq = (DaedalusRequestRecover)iter.next();

            try {
                // IDs already in the table are not requeued. Any Throwable from one file is logged
                // with its details and the loop continues with the next file.
                if (!requests.containsKey(String.valueOf(dedreq.ID))) {
                    recoverDaedalusRequest(dedreq.ID, dedreq.uriName, dedreq.command);
                }
            } catch (Throwable e) {
                Object []args = {Integer.toString(dedreq.ID), dedreq.uriName, dedreq.command};
                message(2L, getClass().getName(), "Warning", "DD007", args);
                exception(Integer.toString(dedreq.ID), e);
            }
        }
    }

    public void recoverDaedalusRequest(int reqid, String handlerName, String parameter) {
        // Only an AsyncHandler can requeue. An unknown name and a handler of another type both log
        // DD008, and neither is counted in totalRequests.
        HttpHandler plug = getHttpHandler(handlerName);
        if (plug == null) {
            message(2L, getClass().getName(), Integer.toString(reqid), "DD008", handlerName, null);
        } else {
            if (plug instanceof AsyncHandler) {
                AsyncHandler hand = (AsyncHandler)plug;
                hand.requeue(parameter, reqid);
                totalRequests++;
            } else {
                message(2L, getClass().getName(), Integer.toString(reqid), "DD008", handlerName, null);
            }
        }
    }

    public void queryQueues(DaedalusRequest dedreq) {
        for (Iterator plugiter = pluggables.values(); plugiter.hasNext(); ) {
            DaemonPluggableConfig deplug = (DaemonPluggableConfig)plugiter.next();

            TaskStats stats = new TaskStats(deplug.getName());
            // Uses the config wrapper's statistics when it has them, and otherwise asks a
            // DaedalusHandler pluggable directly. PluggableException is ignored, so that pluggable
            // is left out of the report.
            if (deplug.getTaskStats(stats)) {
                setMsg(dedreq, stats);
            } else {
                try {
                    Pluggable plug = deplug.getPluggable();

                    if (plug instanceof DaedalusHandler) {
                        DaedalusHandler dedhand = (DaedalusHandler)plug;
                        dedhand.getTaskStats(stats);
                        setMsg(dedreq, stats);
                    }
                } catch (PluggableException e) {}
            }
        }

        // The deferred queue is reported only when maxRetry was nonzero. The running request total
        // is always added last.
        if (deferQueue != null) {
            TaskStats stats = (TaskStats)deferQueue.getStats();
            setMsg(dedreq, stats);
        }

        dedreq.setWarning("M1141", new Object[] {Integer.toString(totalRequests)});
    }

    public void setMsg(DaedalusRequest dedreq, TaskStats stats) {
        // One warning per queue, with fields in the order M1140 expects: name, active, queued,
        // added, failed, retried, status text, threads, deferred.
        dedreq.setWarning("M1140",
                          new Object[] {stats.getName(), Integer.toString(stats.totalActive), Integer.toString(stats.totalQueued),
                                        Long.toString(stats.totalAdded), Integer.toString(stats.failed), Integer.toString(stats.retried),
                                        TaskStats.convertStatus(stats.status), Integer.toString(stats.numthreads), Integer.toString(stats.defered)});
    }
    public boolean isQuiescent() {
        return quiescent;
    }

    /**
     * Counts new IDs and recovered requests. Nothing in this class decreases it.
     */
    int totalRequests = 0;

    /**
     * Default budget for getMem. memory-request-throttle replaces it, and verifyDaemon copies it
     * into memAvail.
     */
    int memRequestThrottle = 10000000;

    /**
     * Set by the constructor.
     */
    public static Daedalus daedalus;

    static final int CONTENTTHRESHOLD = 100;
    /**
     * Static and shared by the whole process. It stays null when globalThreads is zero or less.
     */
    static FIFODispatcherQueue globalFIFOQueue;

    public boolean addBuiltinStanzas(IniFile inifile) {
        // Adds four stanzas named as the default stanza name, an underscore, and each keyword,
        // with the keyword as the stanza type.
        String defaultstanza = Keywords.defaultStanzaName + "_";

        inifile.addStanza(defaultstanza + DaedalusKeywords.WRAPPER, null, DaedalusKeywords.WRAPPER);
        inifile.addStanza(defaultstanza + DaedalusKeywords.DEPENDENCY, null, DaedalusKeywords.DEPENDENCY);
        inifile.addStanza(defaultstanza + DaedalusKeywords.ASSEMBLER, null, DaedalusKeywords.ASSEMBLER);
        inifile.addStanza(defaultstanza + DaedalusKeywords.EXTENSIONMAP, null, DaedalusKeywords.EXTENSIONMAP);

        return true;
    }

    public String getAdminHandlerName() {
        return "com.ibm.webos.daedalus.AdminHandler";
    }

    protected void setConfigTokens(Map tokens) {
        // Each key only stores its value and always returns true. Checks and derived values, such
        // as the negative maxRetry rule, are applied later in verifyDaemon.
        super.setConfigTokens(tokens);

        tokens.put("root", new StringTokenData() {
                protected boolean setValue(String s) {
                    Daedalus.this.root = s;
                    return true;
                }
            });

        tokens.put("max-retry", new IntTokenData() {
                protected boolean setValue(int maxRetry) {
                    Daedalus.this.maxRetry = maxRetry;
                    return true;
                }
            });

        tokens.put("defer-time", new IntTokenData() {
                protected boolean setValue(int deferTime) {
                    Daedalus.this.deferTime = deferTime;
                    return true;
                }
            });

        tokens.put("memory-request-throttle", new IntTokenData() {
                protected boolean setValue(int memRequestThrottle) {
                    Daedalus.this.memRequestThrottle = memRequestThrottle;
                    return true;
                }
            });
        
        tokens.put("wrap-requestid-limit", new IntTokenData() {
                protected boolean setValue(int requestLimit) {
                    Daedalus.this.requestLimit = requestLimit;
                    return true;
                }
            });

        tokens.put("admin-http-auth", new StringTokenData() {
                protected boolean setValue(String s) {
                    Daedalus.this.adminauthname = s;
                    return true;
                }
            });

        tokens.put("global-threads", new IntTokenData() {
                protected boolean setValue(int threads) {
                    Daedalus.this.globalThreads = threads;
                    return true;
                }
            });


        tokens.put("do-permissions", new BooleanTokenData() {
                protected boolean setValue(boolean dopermissions) {
                    // Sets a static flag on FileUtil, so it affects every FileUtil caller in the
                    // process.
                    FileUtil.dopermissions = dopermissions;
                    return true;
                }
            });

        tokens.put("job-state-consumer", new StringArrayTokenData() {
                protected boolean setValue(String []sa) {
                    Daedalus.this.jobstatenames = sa;
                    return true;
                }
            });
    }

    /**
     * message with object array
     */
    public static void message(long level, Object con, String tname, String mnum, Object[] args) {
        // Both message forms send the Daedalus message bundle name along with the level and
        // message number.
        log.message(level, con, tname, mnum, args, "com_ibm_webos_daedalus_DaedalusLog");
    }

    /**
     * message with two substitution objects
     */
    public static void message(long level, Object con, String tname, String mnum, Object subst1, Object subst2) {
        log.message(level, con, tname, mnum, subst1, subst2, "com_ibm_webos_daedalus_DaedalusLog");
    }

    /**
     * messages with non-exception text message
     */
    public static void text(long level, Object con, String tname, String texts, Object[] substs) {
        log.text(level, con, tname, texts, substs);
    }

    public static void text(long level, Object con, String tname, String texts, Object subst1, Object subst2) {
        log.text(level, con, tname, texts, subst1, subst2);
    }

    public static void exception(long level, Object con, String tname, Throwable t) {
        log.exception(level, con, tname, t);
    }

    public static void exception(String conname, Throwable t) {
        // Logs at a fixed level with no context object and conname as the thread name.
        exception(132L, null, conname, t);
    }

    public static void exception(Throwable t) {
        log.exception(t);
    }

    public static void logConfigError(String mnum, Object []args) {
        // Configuration errors are logged at level 4 with the thread name ErrorConfig.
        message(4L, null, "ErrorConfig", mnum, args);
    }

    public static void logConfigError(String mnum, Object arg, Object substs) {
        message(4L, null, "ErrorConfig", mnum, arg, substs);
    }
}
