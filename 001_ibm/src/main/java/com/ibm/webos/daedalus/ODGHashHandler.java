package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.BaseContent;
import com.ibm.webos.daemon.BaseTaskHandler;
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
 *
 *  A concrete class to manage an ODG hash file.  This class instantiates an object that
 *  serves and consumes put and get requests for a hash file.
 *
 */
public class ODGHashHandler extends BaseTaskHandler {

    private static final boolean useODGhash = true;

    private PublishODG odg;
    private String subdir;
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


    /**
     *  The constructor needs the string value of the path and of the subdir.
     */
    public ODGHashHandler(PublishODG odg, String odgroot, String subdir) {
	// The handler name is odgroot + subdir with no separator added. It is also the hash file path
	// and the copy source.
	super(odgroot + subdir, Daedalus.log);
        this.odg = odg;
        this.subdir = subdir;
        this.numthreads = 1;
        open();
    }

    /**
     * Initialize the handler task queues
     */
    public void init() {
	writeQueue = new FIFOQueue();
	readQueue = new FIFOQueue();
	QueueManagerInterface[] qm = new QueueManagerInterface[] { readQueue, writeQueue };
	theQueue = new DispatcherQueue(new PriorityQueue(qm), Daemon.log);
	// Only one dispatcher thread, so every hashfile access and the unsynchronized counters are
	// handled by one thread at a time.
	theQueue.start(getName(), this.numthreads);
    }

    /**
     * The hashfile is created during construction, subsequent access ALWAYS goes though
     * an enqueued task.
     *
     */
    private boolean open() {
        // Valid only while hashfile is null, which is true at construction and after copy has
        // closed the file.
        if (hashfile != null) throw new IllegalStateException("hashfile was not null in open");
        try {
            hashfile = new HashtableOnDisk(this.getName(),odg.getInitialDiskSize(),odg.getLoadFactor());
            return true;
        } catch (IOException ie) {
            Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler",ie);
        } catch (FileManagerException fme) {
            Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler",fme);
        } catch (ClassNotFoundException cnfe) {
            Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler",cnfe);
        } catch (HashtableOnDiskException hde) {
            Daedalus.handleHashtableFatal("Fatal", "ODGHashHandler",hde);
        }
        return false;
    }

    /**
     * Close the hash file
     */
    public void close() {
        WaitObject w = new WaitObject();
        Task c = new ODGCloseTask(w);
        enqueue(c);
	w.waitForCompletion();
    }

    /**
     * Queue a request to copy this hash file to backup location
     * @param tr    Daedalus request to copy this repository
     * @param wo    Pass to enqueued request so task thread can signal dispatcher
     */
    public void queueCopy(DaedalusRequest tr, WaitObject wo) {
	Task c = new ODGCopyTask(tr,wo);
	requeue(c);
    }

    /**
     * Get the current stats for this repository
     * @return RepositoryStats instance with counter values
     */
    public RepositoryStats getStats() {
	RepositoryStats rs = new RepositoryStats(getName());
        WaitObject w = new WaitObject();
        Task c = new ODGStatsTask(w, rs);
        requeue(c);
	// Task counters are collected here while the stats task may still be queued. The method waits
	// for that task before returning.
	getTaskStats(rs);
	rs.numthreads = 1;
        w.waitForCompletion();
	return rs;
    }


    /**
     * Enqueue the task on our task queues
     *
     * @param req       Task to be enqueued
     * @param requeue   true puts the task at the front of the read queue
     */
    protected void do_enqueue(Task req, boolean requeue) {
	// A requeued task of any type goes to the front of the read queue. Otherwise only reads use
	// the read queue, and writes, removes, close, copy and stats go to the write queue.
	if (requeue) {
	    readQueue.enqueueFirst(req);
	} else if (req instanceof ODGReadTask) {
            readQueue.enqueue(req);
        } else {
	    writeQueue.enqueue(req);
        }
    }

    /**
     * Return the dispatcher queue associated with this handler
     * @return Dispatcher queue associated with this handler
     */
    protected DispatcherQueue getQueue() { return theQueue;  }

    private String fullName(String name) {
        return this.getName()+name;
    }

    /**
     * Get the content corresponding to the supplied name
     *
     */
    public byte[] getByte(String name) {
        // In-progress writes are checked first, so content accepted by putContent is readable
        // before the write task has stored it.
        byte[] rc = getInProgressByte(name);
        if (rc == null) rc = readByte(name);
        return rc;
    }

    private byte[] getInProgressByte(String name) {
	byte[] rc = (byte[]) null;
	synchronized (writeInProgress) {
	    BaseContent c = writeInProgress.get(name);
	    if (c != null) {
		try {
		    rc = c.getBytes();
		} catch(IOException ioe) {
		    // On error rc stays null, and callers fall back to reading the hash file.
		    Daedalus.message(4L, this.getClass().getName(), "Error", "AsynReq02", name, ioe.toString());
		}
		// Every get from writeInProgress is paired with a relRef, as in write().
		c.relRef();
	    }
	}
        return rc;
    }

    /**
     * Return the content matching this name or null if not found
     * @return Content that correpsonds to the supplied name
     */
    public Content getContent(String name) {
	Content ct = (Content) null;
        byte[] b = getInProgressByte(name);
        if (b == null) b = readByte(name);
        if (b != null) {
            ct = new Content(odg.owningReq.getID(), b);
            // The caller is going to change the reference count, so one extra reference is taken
            // here. Null is returned when the name is found neither in progress nor on disk.
            ct.getRef();  // Caller going to change ref count
        }
	return ct;
    }

    private byte[] readByte(String name) {
        byte[] rc = (byte[]) null;
	WaitObject w = new WaitObject();
	ODGReadTask r = new ODGReadTask(name, w);
        enqueue(r);
	w.waitForCompletion();
	// Null both on a task error and when the key is not found.
	if (r.error) return null;
        return r.getBytes();
    }

    /**
     * Queue a put request for the hash table
     *
     *  @param obj is the logical name of the object
     *  @param cnt is the byte data
     */
    public void putContent(String obj, BaseContent cnt) {
	// Registered before the write is queued, so getByte and getContent see this content at once.
	// The method does not wait; completion is signalled on the request's waitWrite. owningReq must
	// be a PublishRequest.
	writeInProgress.put(obj, cnt);
	WaitObject waitWrite = ((PublishRequest) odg.owningReq).waitWrite;
        enqueue(new ODGWriteTask(obj,cnt,odg.owningReq,waitWrite));
    }

    /**
     * Remove the content for this name
     *
     * @param obj name whose content you want to remove
     * @return  boolean true removed, false errno/EIO
     */
    public boolean removeContent(String obj) {
        WaitObject wcnt = new WaitObject();
        ODGRemoveTask t = new ODGRemoveTask(obj, wcnt);
        enqueue(t);
        wcnt.waitForCompletion();
	return !(t.error);
    }

    private boolean write(ODGWriteTask t)  {
        boolean rc = false;
        ODGData d;
        BaseContent x = t.getContent();
        // Content is stored directly; other content is copied through getBytes. On failure the
        // task error is set and the entry stays in writeInProgress.
        if (x instanceof Content) d = new ODGData((Content) x);
        else {
	    try {
		d = new ODGData(x.getBytes());
	    } catch (IOException ie) {
		Daedalus.message(4L, this.getClass().getName(), "Error", "AsynReq02", t.getKey(), ie.toString());
		t.setError(ie.toString());
		return false;
	    }
        }
        try {
            rc = hashfile.put(t.getKey(),d);
            // Counted whenever put returns without throwing, even when it returns false.
            write_bytes += d.len;
            write_objects++;
        }
	catch (IOException ie) { Daedalus.handleHashtableFatal(t.trigr.getID(), "ODGHashHandler.write",ie); }
	catch (FileManagerException fme) { Daedalus.handleHashtableFatal(t.trigr.getID(), "ODGHashHandler.write", fme); }
	catch (ClassNotFoundException cnfe) { Daedalus.handleHashtableFatal(t.trigr.getID(), "ODGHashHandler.write", cnfe); }
	catch (HashtableOnDiskException hde) { Daedalus.handleHashtableFatal(t.trigr.getID(), "ODGHashHandler.write", hde); }

	// Only remove from the in-progress table if we stored
	if (rc) {
	    // Removes the entry only if it is still the object this task wrote. A later putContent for
	    // the same key may have replaced it, and the newer content must stay visible to readers. A
	    // match releases two references: one for this get and one for the table entry. A missing
	    // entry breaks the rule that putContent registers every key before its write task is
	    // queued.
	    synchronized (writeInProgress) {
		BaseContent c = writeInProgress.get(t.getKey().toString());
		if (c == t.getContent()) {
		    c.relRef();
		    c = writeInProgress.remove(t.getKey().toString());
		    c.relRef();
		} else if (c == null) {
		    throw new InternalError("Cannot find " + t.getKey() + " in writeInProgress");
		} else {
		    c.relRef();
		}
	    }
	}
        return rc;
    }

    private boolean read(ODGReadTask t) {
        ODGData d = null;
        String tmpid = "";
        if (odg.owningReq != null) tmpid = odg.owningReq.getID();
        try {
            d = (ODGData) hashfile.get(t.getKey());
	    // A missing key is only traced and is not a task error; read returns false.
	    if (d == null) {
		Daedalus.text(68719476736L, this.getClass().getName(), tmpid, "Object {0} not found in {1}", t.getKey(), this.getName());
	    } else {
		t.setBytes(d.data);
                read_bytes += d.data.length;
                read_objects++;
                return true;
	    }
        }
        catch (IOException ie) { Daedalus.handleHashtableFatal(tmpid,"ODGHashHandler.read",ie); }
        catch (FileManagerException fme) { Daedalus.handleHashtableFatal(tmpid,"ODGHashHandler.read", fme); }
        catch (ClassNotFoundException cnfe) { Daedalus.handleHashtableFatal(tmpid,"ODGHashHandler.read", cnfe); }
        catch (HashtableOnDiskException hde) { Daedalus.handleHashtableFatal(tmpid,"ODGHashHandler.read", hde); }
	return false;
    }

    private boolean remove(ODGRemoveTask t) {
        boolean rc = false;
        try {
            // Removing an absent key counts as success. A false result from remove logs a warning
            // with the current table size.
            if (hashfile.containsKey(t.getKey())) {
                rc = hashfile.remove(t.getKey());
                if (!rc) Daedalus.message(2L, this.getClass().getName(), "Warning", "AsynReq01", t.getKey(), Integer.toString(hashfile.size()));
            } else {
                rc = true;
            }
        }
	catch (IOException ie) { Daedalus.handleHashtableFatal(odg.owningReq.getID(),"ODGHashHandler.remove",ie); }
	catch (FileManagerException fme) { Daedalus.handleHashtableFatal(odg.owningReq.getID(),"ODGHashHandler.remove", fme); }
	catch (ClassNotFoundException cnfe) { Daedalus.handleHashtableFatal(odg.owningReq.getID(),"ODGHashHandler.remove", cnfe); }
	catch (HashtableOnDiskException hde) { Daedalus.handleHashtableFatal(odg.owningReq.getID(),"ODGHashHandler.remove", hde); }
        return rc;
    }

    /**
     * The queue is closed first so no further work is added. Close errors are logged, but the task
     * still reports success.
     */
    private boolean close(ODGCloseTask t) {
        Exception except = null;

	// Close the end of the queue so no more work is added
	theQueue.close();

	// Close the hashfile, no more access allowed after this
        try {
            hashfile.close();
	    Daedalus.text(1L, this.getClass().getName(), "close", "Closed hashfile {0}", backupName(), null);
	}
        catch (IOException ie) { except = ie; }
        catch (HashtableOnDiskException hde) { except = hde; }

	if (except != null) Daedalus.exception(except);
        return true;
    }

    /**
     * The file is closed before copying and set to null so that open() accepts the reopen. The
     * reopen is in finally, so the handler keeps a hash file even when the copy fails. A failed
     * reopen overrides rc.
     */
    private boolean copy(ODGCopyTask t) {

	// Close the hashfile before copying, it is reopened afterwards
	boolean rc = true;
        try {
            hashfile.close();
	    hashfile = null;
	}
        catch (IOException ie) { Daedalus.handleHashtableFatal(t.getID(),"ODGHashHandler.copy", ie); rc = false; }
        catch (HashtableOnDiskException hde) { Daedalus.handleHashtableFatal(t.getID(),"ODGHashHandler.copy", hde); rc = false; }
	catch (Throwable t2) { Daedalus.exception(t2); rc = false; }

	if (!rc) {
	    t.dr.setError("M9123", new Object[] { this.getName() });
	    return rc;
	}

	try {
	    // Copies the file at the handler name into the backup location in 4096-byte chunks.
	    int len = FileUtil.copy(this.getName(), backupName(), 4096);
	    Daedalus.text(1L, this.getClass().getName(), t.getID(), "Copied {0} bytes into hashfile {1}", (Object) new Integer(len), backupName());
	}
	catch (IOException ie) {
	    Daedalus.exception(ie);
	    t.dr.setError("M9124", new Object[] { this.getName(), ie.toString() });
	    rc = false;
	} finally {
	    boolean openrc = open();
	    if (!openrc) {
		t.dr.setError("M9125", new Object[] { this.getName() });
		rc = openrc; 
	    }
	}
	return rc;
    }

    // Subdirectory name we're backup'ing to
    private String backupName() {
	// Built like the handler name, with the backup subdir in place of odgroot.
	return odg.backupSubdir + subdir;
    }


    /*
     * What is a task?  Any put/get/remove operation that the user has made.
     */
    abstract class ODGTask extends Task implements APIInterface {

	StringHashKey name;
	boolean error = false;

	/**
	 * Close, copy and stats use fixed names because they act on no key.
	 */
	ODGTask(String n, WaitObject w) { super(w); name = new StringHashKey(n); }

	StringHashKey getKey() { return name; }
        public String getID() { return ""; }
	public void setFinalError(String entry) { error = true; }

    }

    /*
     * ODGCloseTask represents the close request
     */
    class ODGCloseTask extends ODGTask {

	ODGCloseTask(WaitObject w) { super("close", w); }

	protected boolean executeAction() {
	    return ODGHashHandler.this.close(this);
	}

    }

    /*
     * ODGCopyTask represents the copy request
     */
    class ODGCopyTask extends ODGTask {

	DaedalusRequest dr;

	ODGCopyTask(DaedalusRequest dr, WaitObject w) { super("copy", w); this.dr = dr; }

	protected boolean executeAction() {
	    return ODGHashHandler.this.copy(this);
	}

        public String getID() { return dr.getID(); }

    }

    /*
     * ODGStatsTask represents the stats request
     */
    class ODGStatsTask extends ODGTask {

	RepositoryStats stats;

	ODGStatsTask(WaitObject w, RepositoryStats s) { super("stats", w); stats = s; }

	/**
	 * Counters are copied and then reset, so each getStats reports only activity since the
	 * previous call.
	 */
	protected boolean executeAction() {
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

	ODGRemoveTask(String n, WaitObject w) { super(n, w); }

	protected boolean executeAction() {
	    return ODGHashHandler.this.remove(this);
	}

    }

    class ODGReadTask extends ODGTask {

        byte[] data;

	ODGReadTask(String n, WaitObject w) { super(n, w); }

	protected boolean executeAction() {
	    return ODGHashHandler.this.read(this);
	}

	void setBytes(byte[] c) { data = c; }
	byte[] getBytes() { return data; }

    }

    class ODGWriteTask extends ODGTask {

        BaseContent data;
        DaedalusRequest trigr;

	ODGWriteTask(String n, BaseContent c, DaedalusRequest t, WaitObject w) {
	    super(n, w);
            trigr = t;
	    data = c;
	    // This reference is separate from the one held through writeInProgress and is released in
	    // clearRefs.
	    data.getRef();
	}

	protected void clearRefs() {
	    super.clearRefs();
	    data.relRef();
	    data = null;
            trigr = null;
	}

	protected boolean executeAction() {
	    return ODGHashHandler.this.write(this);
	}

	BaseContent getContent() { return data; }
	public void setFinalError(String entry) {
            error = true;
            // The failure is recorded on the triggering request with the key, the handler name and
            // the entry.
            trigr.setError("M9138", new Object[] {getKey(), getHandlerName(), entry});
        }
        public String getID() { return trigr.getID(); }

    }

}
