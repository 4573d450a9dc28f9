/*
 * Runs the Daedalus daemon as a singleton subclass of Daemon. The constructor sets names and hands
 * control to run(args). Configuration tokens fill the fields, and config and verifyDaemon resolve
 * pluggables, directories and the persisted request-id file. startThreads first recovers requests
 * saved as recover_ files, then starts the base threads and runs any queued doCommands. While it
 * runs, outstanding AsyncRequests are kept in a Hashtable keyed by ID, memory for requests is
 * reserved and released against a throttle, and admin requests report their results as warnings or
 * errors on the DaedalusRequest. Static logging helpers forward to the shared log under the
 * DaedalusLog identifier.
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
import com.ibm.webos.daemon.BaseContent;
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

/**
 * Main Daedalus class.
 */
@SuppressWarnings("unchecked")

public class Daedalus extends Daemon
		implements DaedalusLog {

	/**
	 * The new instance is not kept here; it stays reachable through the static daedalus field, set
	 * in the constructor.
	 */
	public static void main(String[] arg) {
		new Daedalus(arg);
	}

	/**
	 * prefix for recovery file names
	 */
	public final static String recoverPrefix = "recover_";

	/**
	 * default content type
	 */
	static public String defaultContentType =
		"application/x-trigger-content";

	/**
	 * singleton object
	 */
	static public Daedalus daedalus;

	/**
	 * global dispatcher pool
	 */
	static FIFODispatcherQueue globalFIFOQueue;

	/**
	 * Express a number of threads for a global queue
	 * which can be used by dispatchers that don't specify
	 * their own individual queues
	 */
	public int globalThreads = 10;

	/**
	 * Indicate Daedalus is quiescent. Set when termination
	 * is requested.
	 */
	boolean quiescent = false;

	/**
	 * Indicate we have completely initialized,
	 * including recovery and running the queued doCommands.
	 */
	public boolean completelyInitialized = false;

	/**
	 * Commands to be run after initialization.
	 */
	ArrayList docommand = new ArrayList();

	/**
	 * Request Id where we wrap
	 */
	int requestLimit = 10000000;

	/**
	 * Directory for the request id file and recovery files
	 */
	String root = "root";

	/**
	 * Content store
	 */
	String hashfiles = "hashfiles";

	/**
	 * if we will set up deferred queue, number of seconds to defer
	 */
	int deferTime = 60;

	/**
	 * Stanza name of the admin http auth pluggable
	 */
	protected String adminauthname = null;

	/**
	 * Http auth pluggable for admin reqs
	 */
	HttpAuthPluggable adminauth = null;

	/**
	 * Stanza for job-state pluggables
	 */
	protected String[] jobstatenames = null;

	/**
	 * job-state reflector
	 */
	private JobStateReflector reflector = null;


	/**
	 * Last request
	 */
	int currentReq = -1;

	/**
	 * File (1 record) for persistence of last req.
	 */
	RandomAccessFile reqidFile;

	/**
	 * total number of requests. For statistics.
	 */
	int totalRequests = 0;

	/**
	 * Maximum memory we'll accept in RAM for requests.
	 */
	int memRequestThrottle = 10000000;

	/**
	 * Current avail memory.
	 */
	int memAvail;

	/**
	 * Object to lock out concurrent memAvail updates.
	 */
	Object memLock = new Object();

	/**
	 * Outstanding requests
	 */
	Hashtable requests = new Hashtable();

	/**
	 * Content size threshold.
	 */
	static final int CONTENTTHRESHOLD = 100;

	/**
	 * constructor - may indicate an error, but will only return
	 * if successful
	 *
	 */
	public Daedalus(String[] args) {
		super();

		// The singleton is assigned before run is called, so code reached during run can already
		// find this instance through the static field.
		daedalus = this;
		version = "Daedalus 020515";
		daemonStanzaName = "daedalus";
		configname = "daedalus.ini";
		logname = "daedalus.log";
		Logger.defaultLogname = "daedalus.log";

		// The fields above are assigned first, so they are already set when run starts.
		run(args);
	}

	/**
	 * Runs the base configuration, then the admin auth setting, then the job-state pluggables, and
	 * returns false at the first failure.
	 */
	public boolean config() {

		boolean rc = super.config();
		if (!rc)
			return false;

		if (adminauthname != null) {
			try {
				AdminHandler admin = (AdminHandler) context.getPluggable("admin", AdminHandler.class);

				admin.setHttpAuth(adminauthname);
			}

			catch (PluggableException pe) {
				text(4L, null, "ERROR", pe.getMessage(), null);
				return false;
			}
		}

		// If a lookup throws, the exception is passed to handlePluggableException and jsp[i] stays
		// null, so the null check below reports DD19 and configuration fails.
		if (jobstatenames != null) {
			JobStatePluggable[] jsp = new JobStatePluggable[jobstatenames.length];
			for (int i = 0; i < jobstatenames.length; i++) {
				try {
					jsp[i] = (JobStatePluggable) context.getPluggable(jobstatenames[i], JobStatePluggable.class);
				}

				catch (PluggableException pe) {
					DaemonPluggableWrap.handlePluggableException(pe);

				}
				if (jsp[i] == null) {
					logConfigError("DD19", new Object[] {"JobStatePluggable",
						jobstatenames[i], daemonStanzaName});
					return false;
				}
			}
			// The reflector exists only when job-state consumers are configured; without it every
			// reflect and jobReceived call in this class does nothing.
			reflector = new JobStateReflector(jsp, log);
		}
		return rc;
	}

	protected void createContext() {
		super.createContext();
		DaedalusKeywords.createDefaultCreators(creators);
	}

	/**
	 * A globalThreads value of 0 or less leaves globalFIFOQueue null, so no shared queue is
	 * created.
	 */
	protected void startThreads() {
		if (globalThreads > 0)
			globalFIFOQueue = new FIFODispatcherQueue("global", globalThreads, log);

		// Recover outstanding requests before starting the remaining threads.
		recoverQueue();

		super.startThreads();

		// Initialization is marked complete before the queued doCommands run, so those commands
		// already see the daemon as fully up.
		completelyInitialized = true;

		// Now dispatch doCommands
		runDoCommandQueued();
	}

	/**
	 * Checks the classname length before the base verification, then sets up retry deferral, the
	 * directories, the memory budget and the request-id file.
	 */
	protected boolean verifyDaemon() {
		if (plugClassLength <= 0) {
			logConfigError("DD01", new Object[] {"", Integer.toString(plugClassLength),
				"log-pluggable-classname-len"});
			return false;
		}

		if (!super.verifyDaemon())
			return false;

		// A maxRetry of 0 disables deferral entirely. A negative value means unlimited retries,
		// for example -1 becomes Integer.MAX_VALUE, and either nonzero case creates the deferred
		// queue with deferTime seconds.
		if (maxRetry != 0) {
			if (maxRetry < 0)
				maxRetry = Integer.MAX_VALUE;

			deferQueue = new DeferredDispatcher("DeferQueue", deferTime);
		}

		// root and hashfiles are resolved against home before each directory is created; hashfiles
		// is created with the extra true flag.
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

		// Set memory available for requests
		memAvail = memRequestThrottle;

		// The id file holds one int. An existing file supplies the last id, and a new one gets the
		// initial -1 written. An existing but empty file makes readInt throw EOFException, which
		// is reported as DD009.
		File rf = new File(root + File.separatorChar + "current_requestid");
		boolean exists = rf.exists();
		try {
			reqidFile = new RandomAccessFile(rf, "rw");
			if (exists)
				currentReq = reqidFile.readInt();
			else
				writeCurrentReq();

			return true;
		}

		catch (IOException ioe) {
			logConfigError("DD009", rf.getName(), ioe.toString());
			return false;
		}
	}


	/**
	 * Seeking to 0 makes every write overwrite the same 4-byte record. A write failure is only
	 * logged, so the in-memory id keeps advancing anyway.
	 */
	private void writeCurrentReq() {
		try {
			reqidFile.seek(0);
			reqidFile.writeInt(currentReq);
		}

		catch (IOException ioe) {
			logConfigError("DD010", Integer.toString(currentReq), ioe.toString());
		}
	}

	/**
	 * Sets quiescent before either path. termNow queues termination at once. Otherwise a separate
	 * thread runs runTerminate, so this admin request returns without waiting for the handlers to
	 * close.
	 */
	public void doTerminate(AdminRequest tr) {
		message(1L, getClass().getName(), "Exit", "DD002", null);
		// mark quiescent before exiting
		quiescent = true;
		if (tr.termNow) {
			tr.setWarning("M1104", null);
			queueTerminate();
		} else {
			tr.setWarning("M1115", null);
			Thread t = new Thread("Terminate") {
				public void run() {
					runTerminate();
				}
			};
			t.start();
		}
	}

	/**
	 * Every DaedalusHandler pluggable gets close with one shared WaitObject. waitForCompletion
	 * then blocks on that object before shutdown is called. A pluggable whose lookup fails is
	 * logged and skipped.
	 */
	public void runTerminate() {
		// Call our pluggables
		WaitObject w = new WaitObject();
		for (Iterator it = pluggables.values(); it.hasNext();) {
			DaemonPluggableConfig c = (DaemonPluggableConfig) it.next();
			try {
				Pluggable p = c.getPluggable();
				if (p instanceof DaedalusHandler)
					((DaedalusHandler) p).close(w);
			}

			catch (PluggableException pe) {
				exception(pe);
			}
		}
		w.waitForCompletion();

		shutdown();
	}

	/**
	 * Passes the caller's WaitObject to every DaedalusODG pluggable's shutdown; lookup failures
	 * are logged and the loop continues.
	 */
	public void shutdown(WaitObject wcnt) {
		message(1L, getClass().getName(), "Exit", "DD003", null);
		// Call our pluggables
		for (Iterator it = pluggables.values(); it.hasNext();) {
			DaemonPluggableConfig c = (DaemonPluggableConfig) it.next();
			try {
				Pluggable p = c.getPluggable();
				if (p instanceof DaedalusODG)
					((DaedalusODG) p).shutdown(wcnt);
			}

			catch (PluggableException pe) {
				exception(pe);
			}
		}
	}

	/**
	 * Both public fatal handlers funnel into handleFatal.
	 */
	public static void handleODGFatal(String id, String module, ODGFatalException e) {
		handleFatal(id, module, e);
	}

	public static void handleHashtableFatal(String id, String module, Exception e) {
		handleFatal(id, module, e);
	}

	/**
	 * Logs the exception and a DD004 message at type 8, closes the log, and ends the process with
	 * status 1, so it never returns to the caller.
	 */
	private static void handleFatal(String id, String module, Exception e) {
		exception(id, e);

		message(
			8L,
			Daedalus.class.getName(),
			"Fatal",
			"DD004",
			module,
			version);

		// If this was an OutOfMemoryError, won't be able to do this...
		log.close();
		// The process exits with a non-zero status after a fatal error.
		System.exit(1);
	}

	/**
	 * The three log-control methods report success with an M1xxx warning and failure with the
	 * matching M2xxx warning.
	 */
	public void wrapLog(DaedalusRequest tr) {
		if (log.wrapLog())
			tr.setWarning("M1105", null);
		else
			tr.setWarning("M2105", null);
	}

	public void startLog(DaedalusRequest tr) {
		if (log.startLogging())
			tr.setWarning("M1106", null);
		else
			tr.setWarning("M2106", null);
	}

	public void stopLog(DaedalusRequest tr) {
		if (log.stopLogging())
			tr.setWarning("M1107", null);
		else
			tr.setWarning("M2107", null);
	}

	/**
	 * Get next request ID
	 */
	public synchronized int getNextRequestID() {
		currentReq++;
		writeCurrentReq();
		totalRequests++;
		return currentReq;
	}

/**
 * purges an outstanding request, discarding current processing.
 */		
	public void purgeRequest(DaedalusRequest tr) {
		// The request is looked up by the name in item1. M1114 is added only when purge returns a
		// non-empty list of ids.
		String name = tr.getItem1();
		AsyncRequest req = (AsyncRequest) requests.get(name);
		if (req != null) {
			String purgedids = req.purge();
			tr.setWarning("M1108", new Object[] {name});
			if (purgedids != null && purgedids.length() > 0)
				tr.setWarning("M1114", new Object[] {purgedids});	
		} else
			tr.setError("M9141", new Object[] {"Request", name});
	}

	/**
	 * Query Daedalus on internal status/progress of outstanding
	 * request.
	 */
	public void queryRequest(DaedalusRequest tr) {
		// An unknown name produces the M9141 error instead of a query result.
		String name = tr.getItem1();
		AsyncRequest req = (AsyncRequest) requests.get(name);
		if (req != null)
			req.query(tr);
		else
			tr.setError("M9141", new Object[] {"Request", name});
	}

	/**
	 * Turn output and logging of the given sink
	 * on or off.
	 */
	public void changeSink(DaedalusRequest tr) {
		// The three change methods differ only in the pluggable type they accept for the name in
		// item1 and in the label used in messages.
		String item1 = tr.getItem1();

		changeHandler(
			tr,
			getPluggableInternal(
				item1,
				SinkPluggable.class),
			"Sink");
	}

	public void changeAck(DaedalusRequest tr) {
		String item1 = tr.getItem1();

		changeHandler(
			tr,
			getPluggableInternal(
				item1,
				AckPluggable.class),
			"Ack");
	}

	public void changeStatus(DaedalusRequest tr) {
		String item1 = tr.getItem1();

		changeHandler(
			tr,
			getPluggableInternal(
				item1,
				Pluggable.class),
			"Pluggable");
	}

	/**
	 * A missing pluggable gives an error. A true result from changeStatus gives M1170. A false
	 * result gives M9143, which carries the requested status as text.
	 */
	private void changeHandler(DaedalusRequest tr, Pluggable hdlr, String type) {
		if (hdlr == null)
			tr.setError("M9141", new Object[] {type, tr.getItem1()});
		else if (context.changeStatus(hdlr, tr.getStatus()))
			tr.setWarning("M1170", new Object[] {type, tr.getItem1()});
		else
			tr.setWarning("M9143", new Object[] {type, tr.getItem1(), TaskStats.convertStatus(tr.getStatus())});
	}

	/**
	 * Change the priority for an sink.
	 * @param dr
	 */
	public void changeSinkPriority(DaedalusRequest dr) {
		// Rejects a non-numeric priority with M9142 before looking up the handler. Only an
		// UpdateSinkHandler accepts the new priority; any other handler type gets an error.
		int newprio;
		try {
			newprio = Integer.parseInt(dr.getItem2());
		} catch (NumberFormatException nfe) {
			dr.setError("M9142", new Object[] {"priority", dr.getItem2()});
			return;
		}
		HttpHandler handler = getHttpHandler(dr.getItem1());
		if (handler == null)
			dr.setError("M9141",
					    new Object[] {"handler", dr.getItem1()});
		else {
			if (handler instanceof UpdateSinkHandler) {
				((UpdateSinkHandler)handler).setSinkPriority(newprio);
				dr.setWarning("M1171",
						      new Object[] {"handler", dr.getItem1(), Integer.toString(newprio)});
			} else {
				dr.setError("M9141",
				            new Object[] {"update-sink handler", dr.getItem1()});
			}
		}
	}

	/**
	 * Query Daedalus on all outstanding requests.
	 */
	public void queryAll(DaedalusRequest tr) {
		// Iterates over a shallow copy, so requests added or removed concurrently cannot disturb
		// the iteration.
		Hashtable reqcopy = (Hashtable) requests.clone();

		boolean any = false;
		for (Iterator it = reqcopy.entrySet().iterator(); it.hasNext();) {
			Map.Entry next = (Map.Entry) it.next();
			AsyncRequest req = (AsyncRequest) next.getValue();

			req.query(tr);
			any = true;
		}

		if (!any)
			tr.setWarning("M1150", null);
	}

	/**
	 * Query Daedalus on all outstanding requests.
	 */
	public void queryAll(PrintWriter pw) {
		Hashtable reqcopy = (Hashtable) requests.clone();

		boolean any = false;
		for (Iterator it = reqcopy.entrySet().iterator(); it.hasNext();) {
			Map.Entry next = (Map.Entry) it.next();
			AsyncRequest req = (AsyncRequest) next.getValue();
			req.query(pw);
			any = true;
		}

		// With no outstanding requests, a single HTML table row is written instead.
		if (!any)
			pw.println("<TR><TD>No active requests</TD></TR>");

	}

	/**
	 * Requests are keyed by getID, which is the same key that the get, query, purge and remove
	 * methods use.
	 */
	public void addRequest(AsyncRequest req) {
		requests.put(req.getID(), req);
		if (reflector != null)
			reflector.jobReceived(req);
	}

	/**
	 * Maps an internal id to its trigger id, returning null when the request is no longer
	 * outstanding.
	 */
	protected String getExternalID(String id) {
		AsyncRequest req = (AsyncRequest) requests.get(id);
		if (req == null)
			return null;
		return req.getTrigID();
	}

	public void reflectMeta(String iid, String key, String value) {
		if (reflector != null)
			reflector.metaChanged(iid, key, value);

	}

	public void reflectState(String iid, int newstate) {
		if (reflector != null)
			reflector.stateChanged(iid, newstate);
	}

	public void reflectPurged(String iid) {
		if (reflector != null)
			reflector.jobPurged(iid);
	}


	public static String getDefaultContentType() {
		return defaultContentType;
	}

	/**
	 * Both a null ID and an ID with no outstanding request throw IllegalStateException rather than
	 * returning null.
	 */
	public ObjectStoreInterface getObjectStoreFromID(String ID, BaseContent c) {
		if (ID == null)
			throw new IllegalStateException("Found null ID");

		AsyncRequest tr = (AsyncRequest) requests.get(ID);
		if (tr == null)
			throw new IllegalStateException("Missing object store id found " + ID);

		ObjectStoreInterface rc = tr.getObjectStore(c);
		return rc;
	}

	public String getHashdir() {
		return hashfiles;
	}

	/**
	 * Returns true if the requested mem is available, and reserves it.
	 */
	public boolean getMem(int size) {
		// The comparison is strict, so a request equal to the remaining budget is refused. For
		// example, with memAvail 100, a size of 100 returns false, while 99 succeeds and leaves 1.
		synchronized (memLock) {
			if (size < memAvail) {
				memAvail -= size;
				return true;
			} else
				return false;
		}
	}

	/**
	 * Releases a certain amount of mem.
	 */
	public void relMem(int size) {
		// A negative size is ignored. A release that pushes memAvail above memRequestThrottle
		// throws IllegalStateException after memAvail has already been raised.
		if (size < 0)
			return;

		synchronized (memLock) {
			memAvail += size;
			if (memAvail > memRequestThrottle)
				throw new IllegalStateException("Released too much memory - size=" + size + " curMem=" + memAvail);
		}
	}

	/**
	 * Removes a request from the outstanding requests and deletes its recovery file
	 */
	public void removeRequest(AsyncRequest req) {
		// Holds the requests lock, so removal, the emptiness check and the id wrap act as one step
		// against other removals.
		synchronized (requests) {
			requests.remove(req.getID());
			if (reflector != null)
				reflector.jobComplete(req.getID());

			if (requests.isEmpty()) {
				// Locks this to match getNextRequestID. Ids wrap only when nothing is outstanding,
				// so no live request can share a reused id. For example, with limit 10000000 and
				// currentReq 10000005, the value resets to -1 and the next id is 0.
				synchronized (this) {
					if (currentReq > requestLimit) {
						currentReq = -1;
						writeCurrentReq();
					}
				}
				// With no requests left, all reserved memory should have been returned, so any
				// difference from the throttle is logged as DD005.
				if (memAvail != memRequestThrottle)
					message(4L, getClass().getName(), "Error", "DD005", Integer.toString(memAvail), Integer.toString(memRequestThrottle));
			}
		}

		// Remove request from DaedalusRequestRecover file if it exists
		removeDaedalusRequest(req.getRequestID());

	}

	/**
	 * Saves daedalusRequest info into a DaedalusRequestRecover file
	 * so it can be recovered at the next start.
	 */
	public boolean saveDaedalusRequest(int ID, String uriName, String command) {
		// The file path is root, then recover_, then the id; for example, ID 42 becomes
		// root/recover_42, which is the same name that removeDaedalusRequest deletes and
		// recoverQueue scans for.
		return DaedalusRequestRecover.saveDaedalusRequestRecover(root + File.separatorChar + recoverPrefix + ID, ID, uriName, command);
	}

	public void removeDaedalusRequest(int ID) {
		File f = new File(root + File.separatorChar + recoverPrefix + ID);
		if (f.exists())
			f.delete();
	}

	/**
	 * Queue up a doCommand to run when main dispatchers are
	 * up.
	 * @param handler
	 * @param command
	 */
	public void queueDoCommand(DaedalusHandler handler, String command) {
		// Usable only before runDoCommandQueued, which clears the list and then sets it to null.
		docommand.add(new DoCommandObject(handler, command));
	}
	public void runDoCommandQueued() {
		for (int i = 0; i < docommand.size(); i++) {
			DoCommandObject o = (DoCommandObject) docommand.get(i);
			CharArray res = new CharArray();
			// A return code above 299 counts as a failure, and the result text is logged. For
			// example, 200 passes silently while 404 is logged as an error.
			int rc = o.hand.doCommand(o.cmd, res);
			if (rc > 299)
				text(
					4L,
					getClass().getName(),
					"Error",
					res.toString(),
					null);

		}
		docommand.clear();
		docommand = null;
	}
	/**
	 * Runs before the base threads start. It reads every recover_ file in root, skips files that
	 * parse to ID -1, sorts the rest with the recover object's own ordering, and requeues each one
	 * whose id is not already outstanding.
	 */
	public void recoverQueue() {
		ArrayList reqlist = new ArrayList();
		File f = new File(root);
		String[] files = f.list();
		// File.list returns null when root is not a readable directory; recovery is then skipped
		// with a warning.
		if (files == null) {
			message(2L, getClass().getName(), "Warning", "DD006", root, null);
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith(recoverPrefix)) {
				DaedalusRequestRecover r = new DaedalusRequestRecover(root + "/" + files[i]);

				// If not bogus file, add to the list
				if (r.ID != -1)
					reqlist.add(r);
			}
		}

		Collections.sort(reqlist);

		DaedalusRequestRecover r = null;
		for (Iterator it = reqlist.iterator(); it.hasNext();) {
			r = (DaedalusRequestRecover) it.next();
			try {
				if (requests.containsKey(String.valueOf(r.ID)))
					continue;
				recoverDaedalusRequest(r.ID, r.uriName, r.command);
			}

			catch (Throwable e) {
				message(
					2L,
					getClass().getName(),
					"Warning",
					"DD007",
					new Object[] {Integer.toString(r.ID), r.uriName, r.command});
				exception(Integer.toString(r.ID), e);
			}
		}
		
	}

	/**
	 * Only an AsyncHandler can requeue a request. An unknown uri and a non-async handler both log
	 * DD008 and drop that recovery. A successful requeue counts toward totalRequests.
	 */
	public void recoverDaedalusRequest(int ID, String uriName, String command) {
		HttpHandler handler = getHttpHandler(uriName);
		if (handler == null) {
			message(2L, getClass().getName(), Integer.toString(ID), "DD008", uriName, null);
			return;
		} else {
			if (handler instanceof AsyncHandler) {
				AsyncHandler hand = (AsyncHandler) handler;
				hand.requeue(command, ID);
				totalRequests++;
			} else
				message(2L, getClass().getName(), Integer.toString(ID), "DD008", uriName, null);
		}
	}

	/**
	 * Each pluggable reports stats from its config if available, and otherwise from a
	 * DaedalusHandler. Lookup exceptions are ignored, so that pluggable is simply left out. The
	 * defer queue and the total request count follow.
	 */
	public void queryQueues(DaedalusRequest tr) {
		for (Iterator it = pluggables.values(); it.hasNext();) {
			DaemonPluggableConfig c = (DaemonPluggableConfig) it.next();
			TaskStats d = new TaskStats(c.getName());
			if (c.getTaskStats(d))
				setMsg(tr, d);

			else {
				try {
					Pluggable p = c.getPluggable();
					if (p instanceof DaedalusHandler) {
						((DaedalusHandler) p).getTaskStats(d);
						setMsg(tr, d);
					}
				}

				catch (PluggableException pe) {
				}
			}

		}
		if (deferQueue != null) {
			setMsg(tr, (TaskStats) deferQueue.getStats());
		}

		tr.setWarning("M1141", new Object[] {Integer.toString(totalRequests)});

	}

	public void setMsg(DaedalusRequest tr, TaskStats d) {
		// The arguments go in a fixed order that M1140 relies on: name, active, queued, added,
		// failed, retried, status text, threads and deferred.
		tr.setWarning("M1140", new Object[] {
				d.getName(),
				Integer.toString(d.totalActive),
				Integer.toString(d.totalQueued),
				Long.toString(d.totalAdded),
				Integer.toString(d.failed),
				Integer.toString(d.retried),
				TaskStats.convertStatus(d.status),
				Integer.toString(d.numthreads),
				Integer.toString(d.defered)
		});
	}

	public boolean isQuiescent() {
		return quiescent;
	}

	/**
	 * Adds four built-in stanzas, each named defaultStanzaName followed by an underscore and the
	 * keyword, and each using that keyword as its type.
	 */
	public boolean addBuiltinStanzas(IniFile ini) {
		String dprefix = DaedalusKeywords.defaultStanzaName + "_";
		ini.addStanza(dprefix + DaedalusKeywords.WRAPPER, null, DaedalusKeywords.WRAPPER);
		ini.addStanza(dprefix + DaedalusKeywords.DEPENDENCY, null, DaedalusKeywords.DEPENDENCY);
		ini.addStanza(dprefix + DaedalusKeywords.ASSEMBLER, null, DaedalusKeywords.ASSEMBLER);
		ini.addStanza(dprefix + DaedalusKeywords.EXTENSIONMAP, null, DaedalusKeywords.EXTENSIONMAP);
		return true;
	}

	public String getAdminHandlerName() {
		return "com.ibm.webos.daedalus.AdminHandler";
	}


	/**
	 * Maps each config keyword to a setter. Every setter here accepts its value and returns true,
	 * so range handling happens later, as in verifyDaemon for max-retry.
	 */
	protected void setConfigTokens(Map tokens) {
		super.setConfigTokens(tokens);

		tokens.put("root", new StringTokenData() {
			protected boolean setValue(String value) {
				root = value;
				return true;
			}
		});

		tokens.put("max-retry", new IntTokenData() {
			protected boolean setValue(int value) {
				maxRetry = value;
				return true;
			}
		});

		tokens.put("defer-time", new IntTokenData() {
			protected boolean setValue(int value) {
				deferTime = value;
				return true;
			}
		});

		tokens.put("memory-request-throttle", new IntTokenData() {
			protected boolean setValue(int value) {
				memRequestThrottle = value;
				return true;
			}
		});

		tokens.put("wrap-requestid-limit", new IntTokenData() {
			protected boolean setValue(int value) {
				requestLimit = value;
				return true;
			}
		});

		tokens.put("admin-http-auth", new StringTokenData() {
			protected boolean setValue(String value) {
				adminauthname = value;
				return true;
			}
		});

		tokens.put("global-threads", new IntTokenData() {
			protected boolean setValue(int value) {
				globalThreads = value;
				return true;
			}
		});

		// Sets a static flag on FileUtil, so the setting applies to all FileUtil use in the
		// process.
		tokens.put("do-permissions", new BooleanTokenData() {
			protected boolean setValue(boolean value) {
				FileUtil.dopermissions = value;
				return true;
			}
		});

		tokens.put("job-state-consumer", new StringArrayTokenData() {
			protected boolean setValue(String[] value) {
				jobstatenames = value;
				return true;
			}
		});

	}

////////////////////////////////////////////////////////////
	//
	// LOGGING
	// Static versions of the Context Log methods which use DaedalusLog
	//
	//////////////////////////////////////////////////////////

	public static void message(
		long type,
		Object loggingClass,
		String id,
		String key,
		Object[] args) {
		// Passes the DaedalusLog identifier string with every keyed message so the log resolves
		// keys in that set.
		log.message(type, loggingClass, id, key, args, "com_ibm_webos_daedalus_DaedalusLog");
	}

	public static void message(
		long type,
		Object loggingClass,
		String id,
		String key,
		Object arg1,
		Object arg2) {
		log.message(type, loggingClass, id, key, arg1, arg2, "com_ibm_webos_daedalus_DaedalusLog");
	}

	public static void text(
		long type,
		Object loggingClass,
		String id,
		String text,
		Object[] args) {
		log.text(type, loggingClass, id, text, args);
	}

	public static void text(
		long type,
		Object loggingClass,
		String id,
		String text,
		Object arg1,
		Object arg2) {
		log.text(type, loggingClass, id, text, arg1, arg2);
	}

	public static void exception(
		long type,
		Object loggingClass,
		String id,
		Throwable throwable) {
		log.exception(type, loggingClass, id, throwable);
	}

	public static void exception(String id, Throwable throwable) {
		// Logs with a fixed type of 132 and no logging class.
		exception(132L, null, id, throwable);
	}

	public static void exception(Throwable throwable) {
		log.exception(throwable);
	}

	public static void logConfigError(String key,
		Object[] data) {
		// Configuration errors are logged at type 4 under the id ErrorConfig.
		message(4L, null, "ErrorConfig", key, data);
	}

	public static void logConfigError(String key,
			Object data1, Object data2) {
		message(4L, null, "ErrorConfig", key, data1, data2);
	}
}
