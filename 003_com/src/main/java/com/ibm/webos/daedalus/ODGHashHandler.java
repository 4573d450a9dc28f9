package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.BaseTaskHandler;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.FIFOQueue;
import com.ibm.webos.dispatcher.PriorityQueue;
import com.ibm.webos.dispatcher.QueueManagerInterface;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.filemgr.FileManagerException;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.HashtableOnDiskException;
import com.ibm.webos.filemgr.StringHashKey;
import com.ibm.webos.util.FileUtil;

import java.io.IOException;

/**
 * Disk hashtable backed store for Publish ODG content. Reads and writes are
 * dispatched through a prioritized queue, reads ahead of writes.
 * 
 */
public class ODGHashHandler extends BaseTaskHandler {
	private static final boolean useODGhash = true;

	private PublishODG odg; // owning ODG

	private HashtableOnDisk hashfile = null;

	private FIFOQueue writeQueue;

	private FIFOQueue readQueue;

	private DispatcherQueue theQueue;

	private int numthreads;

	private long read_bytes;

	private int read_objects;

	private long write_bytes;

	private int write_objects;

	private ContentHashtable writeInProgress = new ContentHashtable();

	private String subdir;

	/**
	 * Constructor
	 * 
	 */
	public ODGHashHandler(PublishODG o, String dirname, String subdir) {
		super(dirname+subdir, Daemon.log);
		odg = o;
		this.subdir = subdir;
		numthreads = 1;
		// The constructor opens the hashfile straight away, so it is usable before init() has
		// created the queues; open() requires hashfile to still be null here.
		open();
	}

	/**
	 * Create the queues and start the dispatcher threads.
	 */
	public void init() {

		writeQueue = new FIFOQueue();
		readQueue = new FIFOQueue();

		// The read queue is listed ahead of the write queue, which is how reads get served before
		// writes.
		QueueManagerInterface[] qmis = { readQueue, writeQueue };
		theQueue = new DispatcherQueue(new PriorityQueue(qmis), Daemon.log);
		theQueue.start(this.getName(), numthreads);
	}

	/**
	 * Open the hashfile. Called by constructor and copy.
	 * 
	 */
	private boolean open() {
		if (hashfile != null)
			throw new IllegalStateException("hashfile was not null in open");

		// Create a hashtable

		try {
			hashfile = new HashtableOnDisk(getName(), odg
					.getInitialDiskSize(), odg.getLoadFactor());
			return true;
		} catch (java.io.IOException e) {
			Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler", e);
		} catch (FileManagerException e) {
			Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler", e);
		} catch (ClassNotFoundException e) {
			Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler", e);
		} catch (HashtableOnDiskException e) {
			Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler", e);
		}
		return false;
	}

	/**
	 * Close hashfile and wait until it is done
	 */
	public void close() {
		WaitObject wo = new WaitObject();
		// The caller blocks until a queue thread has run the close task, so the file is closed on
		// the thread that handles all other hashfile access.
		enqueue(new ODGCloseTask(wo));
		wo.waitForCompletion();
	}

	/**
	 * Save a snapshot of the hashfile. Closes the hashfile during copy
	 * operation.
	 */
	public void queueCopy(DaedalusRequest dr, WaitObject wo) {
		requeue(new ODGCopyTask(dr, wo));
	}

	/**
	 * Get hashtable statistics
	 * 
	 */
	public RepositoryStats getStats() {
		// Save time by combining two command executions

		// First analyze the ODG hashtable
		RepositoryStats stats = new RepositoryStats(getName());

		WaitObject wo = new WaitObject();
		// The stats task is queued before the dispatcher statistics are gathered, so both proceed
		// together; the wait comes last.
		requeue(new ODGStatsTask(wo, stats));

		// Then analyze the ODG dispatcher
		this.getTaskStats(stats);

		// Hardcoded to match the single thread set in the constructor.
		stats.numthreads = 1;
		wo.waitForCompletion();
		return stats;
	}

	// route a task to the read or write queue
	protected void do_enqueue(Task t, boolean enqueuefirst) {

		// An immediate task goes to the head of the read queue whatever its type, so copy
		// and stats tasks can jump ahead of pending reads and writes.
		if (enqueuefirst) // immediate queue
			readQueue.enqueueFirst(t);
		else if (t instanceof ODGReadTask)
			readQueue.enqueue(t);
		else
			writeQueue.enqueue(t);
	}

	/**
	 * Get the ODG queue
	 * 
	 * @return
	 */
	protected DispatcherQueue getQueue() {
		return theQueue;
	}

	/**
	 * extended name for this ODG. All parser types and all versions have their
	 * own unique file
	 * 
	 * @return extended file name
	 */
	private String fullName(String fn) {
		return this.getName() + fn;
	}

	// return the content

	public byte[] getByte(String key) {
		// In-progress writes are checked first, so a caller sees content that putContent queued
		// but the write thread has not yet stored.
		byte[] data = getInProgressByte(key);
		if (data == null)
			data = readByte(key);
		return data;
	}

	private byte[] getInProgressByte(String key) {
		byte[] data = null;
		// Synchronized with the removal in write(), so the entry cannot be removed between the
		// lookup and getBytes().
		synchronized (writeInProgress) {
			Content c = (Content) writeInProgress.get(key); // synced with
															// remove
			if (c != null) {
				data = c.getBytes();
				c.relRef();
			}
		}
		return data;
	}

	public Content getContent(String key) {

		Content data = null;
		byte[] d = getInProgressByte(key);
		if (d == null)
			d = readByte(key);
		if (d != null) {
			// Create the wrapper object
			data = new Content(odg.owningReq.getID(), d);
			data.getRef(); // go back from zero!
		}
		return data;
	}

	/**
	 * Get a byte array from the hashtable. Returns null on error.
	 * 
	 * @param key
	 * @return
	 */
	private byte[] readByte(String key) {
		byte[] data = null;

		WaitObject wo = new WaitObject();
		ODGReadTask t = new ODGReadTask(key, wo);
		enqueue(t);
		wo.waitForCompletion();

		// A task that reported a final error yields null instead of partial data.
		if (!t.error)
			data = t.getBytes();
		return data;
	}

	public void putContent(String key, Content val) {

		// Registered before the write task is queued, so a read issued right after this call finds
		// the pending content. owningReq must be a PublishRequest here, or the cast fails.
		writeInProgress.put(key, val);
		WaitObject parent = ((PublishRequest) odg.owningReq).waitWrite;
		enqueue(new ODGWriteTask(key, val, odg.owningReq,
				parent));
	}

	/**
	 * Remove a key/value pair
	 * 
	 * @param key
	 * @return true if the remove task did not fail
	 */
	public boolean removeContent(String key) {
		boolean found = false;
		WaitObject wo = new WaitObject();
		ODGRemoveTask t = new ODGRemoveTask(key, wo);
		enqueue(t);
		wo.waitForCompletion();

		// True when the task did not report an error; a key that was never present also counts as
		// removed.
		if (!t.error)
			found = true;
		return found;
	}

	/**
	 * Actual hashtable writer. Called by the ODG queue threads
	 * 
	 * @param task
	 *            write task holding object name and value
	 * @return true if successful
	 */
	private boolean write(ODGWriteTask task) {
		boolean success = false;

		try {

			// Wrap the data in an ODGData object
			ODGData od = new ODGData(task.getContent());

			success = hashfile.put(task.getKey(), od);

			// The counters are only touched by queue threads, and with one thread they never race
			// with the reset in the stats task.
			write_bytes += od.len;
			write_objects++;

		} catch (IOException e) {
			Daedalus.handleHashtableFatal(task.trigr.getID(),
					"ODGHashHandler.write", e);
		} catch (FileManagerException e) {
			Daedalus.handleHashtableFatal(task.trigr.getID(),
					"ODGHashHandler.write", e);
		} catch (ClassNotFoundException e) {
			Daedalus.handleHashtableFatal(task.trigr.getID(),
					"ODGHashHandler.write", e);
		} catch (HashtableOnDiskException e) {
			Daedalus.handleHashtableFatal(task.trigr.getID(),
					"ODGHashHandler.write", e);
		}

		if (success) // remove from writeinprogress list
		{
			synchronized (writeInProgress) // synced with get
			{
				// Check for the possibility that the hashmap was replaced due
				// to dynamic update
				Content data = (Content) writeInProgress.get(task.getKey()
						.toString());
				// Only the content this task wrote is removed. If a later putContent replaced the
				// entry under the same key, that newer content stays so readers keep seeing it
				// until its own write finishes. Every branch releases once for the lookup; the
				// matching branch releases again for the entry taken out of the map.
				if (data == task.getContent()) // reference equality
				{
					data.relRef();
					data = (Content) writeInProgress.remove(task.getKey()
							.toString()); // removed from hashmap;

					data.relRef();
				} else if (data == null) // should never happen!
					throw new InternalError("Cannot find "
							+ task.getKey() + " in writeInProgress");
				else
					data.relRef(); // Map changed while out of sync, probably
								   // because of
				// a dynamic update
			}
		}
		return success;
	}

	/**
	 * Actual hashtable reader
	 * 
	 * @param task
	 *            read task holding the object name; receives the bytes
	 * @return true if successful
	 */
	private boolean read(ODGReadTask task) {
		boolean success = false;
		byte[] d = null;

		// The empty id is used for logging when no owning request is set.
		String id = "";
		if (odg.owningReq != null)
			id = odg.owningReq.getID();

		try {
			ODGData od;
			od = (ODGData) hashfile.get(task.getKey());
			if (od == null) {// key not found

				Daedalus.text(68719476736L, this.getClass().getName(), id,
						"Object {0} not found in {1}", task.getKey(),
						this.getName());
				// A missing key is logged and reported as failure without going to the fatal
				// handler.
				return false;
			}
			task.setBytes(od.data);
			success = true;

			read_bytes += od.data.length;
			read_objects++;

		} catch (IOException e) {
			Daedalus.handleHashtableFatal(id, "ODGHashHandler.read", e);
		} catch (FileManagerException e) {
			Daedalus.handleHashtableFatal(id, "ODGHashHandler.read", e);
		} catch (ClassNotFoundException e) {
			Daedalus.handleHashtableFatal(id, "ODGHashHandler.read", e);
		} catch (HashtableOnDiskException e) {
			Daedalus.handleHashtableFatal(id, "ODGHashHandler.read", e);
		}
		return success;
	}

	/**
	 * Actual remove method
	 * 
	 * @param task
	 * @return true if removed (even if it wasn't there)
	 */
	private boolean remove(ODGRemoveTask task) {
		boolean removed = false;
		try {
			// Checking first makes removing an absent key succeed. A present key that fails to be
			// removed is only logged as a warning, with the table size.
			if (hashfile.containsKey(task.getKey())) {
				removed = hashfile.remove(task.getKey());
				if (!removed)
					Daedalus.message(2L,
							this.getClass().getName(), "Warning",
							"AsynReq01", task.getKey(), Integer
									.toString(hashfile.size()));
			} else
				removed = true;
		} catch (IOException e) {
			Daedalus.handleHashtableFatal(odg.owningReq.getID(),
					"ODGHashHandler.remove", e);
		} catch (FileManagerException e) {
			Daedalus.handleHashtableFatal(odg.owningReq.getID(),
					"ODGHashHandler.remove", e);
		} catch (ClassNotFoundException e) {
			Daedalus.handleHashtableFatal(odg.owningReq.getID(),
					"ODGHashHandler.remove", e);
		} catch (HashtableOnDiskException e) {
			Daedalus.handleHashtableFatal(odg.owningReq.getID(),
					"ODGHashHandler.remove", e);
		}
		return removed;
	}

	/**
	 * Close the queue and the hashtable file. Errors are only recorded.
	 * 
	 * 
	 * @param task
	 * @return true (always)
	 */
	private boolean close(ODGCloseTask task) {
		Exception ex = null;
		// Runs on a queue thread, so no other hashfile task is working on the file while it is
		// closed.
		theQueue.close();
		try {
			hashfile.close();
			Daedalus.text(1L, this.getClass().getName(),
					"close", "Closed hashfile {0}", backupName(), null);
		} catch (IOException e) {
			ex = e;
		} // just record the error
		catch (HashtableOnDiskException e) {
			ex = e;
		}
		if (ex != null)
			Daedalus.exception(ex);
		// Returns true even when closing failed; the error is only logged.
		return true;
	}

	/**
	 * Copy the hashtable file to a backup location, then reopen it.
	 * 
	 * @param task
	 * @return true if the copy and the reopen succeeded
	 */
	private boolean copy(ODGCopyTask task) {
		boolean success = true;

		try {
			// The file is closed before copying so the copy sees a complete file that is not being
			// written. Nulling it satisfies the precondition of open().
			hashfile.close();
			hashfile = null;
		} catch (java.io.IOException e) {
			Daedalus.handleHashtableFatal(task.getID(), "ODGHashHandler.copy",
					e);
			success = false;
		} catch (HashtableOnDiskException e) {
			Daedalus.handleHashtableFatal(task.getID(), "ODGHashHandler.copy",
					e);
			success = false;
		} catch (Throwable t) {
			Daedalus.exception(t);
			success = false;
		}

		// If closing failed, the copy and the reopen are both skipped, and the existing hashfile
		// reference is kept.
		if (!success) {
			task.dr.setError("M9123", new Object[] { this.getName() });
			return success;
		}

		try {
			int sz = FileUtil.copy(getName(), backupName(),
					4096);

			Daedalus.text(1L, this.getClass().getName(), task
					.getID(), "Copied {0} bytes into hashfile {1}",
					new Integer(sz), backupName());

			// The backup succeeded
		} catch (IOException e) {
			Daedalus.exception(e);
			success = false;
			task.dr.setError("M9124",
					new Object[] { this.getName(), e.toString() });
		} finally {
			// The file is reopened whether or not the copy worked. This point is only reached
			// after a successful close, so hashfile is null as open() requires.
			if (!open()) { // restart it
				task.dr.setError("M9125", new Object[] { this.getName() });
				success = false;
			}
		}
		return success;
	}

	/**
	 * backup file name for this hashfile
	 * 
	 * @return backup file name
	 */
	private String backupName() {
		// A plain concatenation, e.g. backupSubdir "/bak/" plus subdir "odg1" gives "/bak/odg1".
		return this.odg.backupSubdir+subdir;
	}

	/**
	 * Base class for ODG tasks. Extends Daedalus base class. Hashtable has a
	 * String key.
	 * 
	 */
	abstract class ODGTask extends Task implements APIInterface {
		StringHashKey name; // object name

		boolean error = false;

		ODGTask(String key, WaitObject wo) {
			super(wo);
			// Control tasks use the fixed keys "close", "copy" and "stats"; only read, write and
			// remove tasks carry real object names.
			name = new StringHashKey(key);
		}

		StringHashKey getKey() {
			return name;
		}

		public String getID() {
			return "";
		}

		public void setFinalError(String reason) {
			error = true;
		}
	}


	class ODGCloseTask extends ODGTask {

		/**
		 * @param wo
		 */
		ODGCloseTask(WaitObject wo) {
			super("close", wo);
		}

		protected boolean executeAction() {
			return ODGHashHandler.this.close(this);
		}
	}

	class ODGCopyTask extends ODGTask {

		DaedalusRequest dr;

		ODGCopyTask(DaedalusRequest dr, WaitObject wo) {
			super("copy", wo);
			this.dr = dr;
		}

		protected boolean executeAction() {
			return ODGHashHandler.this.copy(this);
		}

		public String getID() {
			return dr.getID();
		}
	}

	class ODGStatsTask extends ODGTask {
		RepositoryStats stats;

		ODGStatsTask(WaitObject wo, RepositoryStats stats) {
			super("stats", wo);
			this.stats = stats;
		}

		protected boolean executeAction() {
			// Copies the counters and then zeroes them on the queue thread, so each stats call
			// reports the traffic since the previous one.
			stats.read_bytes = read_bytes;
			stats.read_objects = read_objects;
			stats.write_bytes = write_bytes;
			stats.write_objects = write_objects;
			read_bytes = 0;
			read_objects = 0;
			write_bytes = 0;
			write_objects = 0;
			return true;
		}
	}

	class ODGRemoveTask extends ODGTask {

		ODGRemoveTask(String key, WaitObject wo) {
			super(key, wo);
		}

		protected boolean executeAction() {
			return ODGHashHandler.this.remove(this);
		}
	}

	class ODGReadTask extends ODGTask {
		byte[] data;

		ODGReadTask(String key, WaitObject wo) {
			super(key, wo);
		}

		protected boolean executeAction() {
			return ODGHashHandler.this.read(this);
		}

		void setBytes(byte[] data) {
			this.data = data;
		}

		byte[] getBytes() {
			return data;
		}
	}

	class ODGWriteTask extends ODGTask {
		Content data;

		DaedalusRequest trigr;

		ODGWriteTask(String key, Content data, DaedalusRequest r, WaitObject wo) {
			super(key, wo);
			trigr = r;
			this.data = data;
			// The task holds its own reference to the content until clearRefs releases it.
			data.getRef();
		}

		protected void clearRefs() {
			super.clearRefs();
			data.relRef(); // Clearing references
			data = null;
			trigr = null;
		}

		/**
		 * Write the content to the hashfile
		 * 
		 * @return
		 */
		protected boolean executeAction() {
			return ODGHashHandler.this.write(this);
		}

		Content getContent() {
			return data;
		}

		public void setFinalError(String e) {
			error = true;
			// Reports the failure on the triggering request with the key and handler name.
			trigr.setError("M9138", new Object[] { getKey(),
					this.getHandlerName(), e });
		}

		public String getID() {
			return trigr.getID();
		}
	}

} // end ODGHashHandler
