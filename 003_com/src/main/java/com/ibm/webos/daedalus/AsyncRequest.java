package com.ibm.webos.daedalus;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.stats.JobStats;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.daemon.MemoryReleaseInterface;
import com.ibm.webos.daemon.ObjectStoreInterface;
import com.ibm.webos.dispatcher.QpolicyInterface;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.filemgr.FileManagerException;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.HashtableOnDiskException;
import com.ibm.webos.util.TokenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/** 
 * AsyncRequest is the request object that handles hashtable management
 * for the AsyncHandler.  Data can be stored with the put method and
 * retrieved with the returned key.
 */

public class AsyncRequest extends DaedalusRequest
    implements QpolicyInterface, ObjectStoreInterface, MemoryReleaseInterface {

    /**
     * state starts at 1 without being reported; only setState passes changes on to getDaedalus().
     */
    private int state = 1;
    long startTime;

    private int qpolicy = 0;
    private boolean purged = false;
    private WaitObject waiting = null;
    private ArrayList ackMsgs = null;

    private HashtableOnDisk hashfile;
    private long nextid = 0;

    private ArrayList collapsed = null;
    private AsyncRequest collapseKey = null;

    /**
     * After this, put, get and remove must not be called: they synchronize on hashfile, and
     * synchronizing on null throws NullPointerException.
     */
    public void clearRefs() {
        super.clearRefs();
        if(ackMsgs != null)
            ackMsgs.clear();
        ackMsgs = null;
        hashfile = null;
    }

    AsyncRequest(AsyncHandler handler, String nickname, 
		 DaedalusResponse response) {
	
	super(handler, nickname, response);
    }

    AsyncRequest(AsyncHandler handler, String params, int reqId) {
	super(handler, params, reqId);
    }

    /**
     * Parsing for the following options is supported
     * -qpolicy
     */
    public boolean parse(String s) {
	if(TokenUtil.abbrev(s, "-qpolicy", 3)) {
	    setQpolicy();
	    return true;
	} else {
	    return super.parse(s);
	}
    }
	
    /**
     * Runs the request by delegating to
     * {@link AsyncHandler#run(AsyncRequest)}.
     */

    public void run() {
	((AsyncHandler) requestHandler).run(this);
    }

    void setHashtable(HashtableOnDisk hashfile) {
	this.hashfile = hashfile;
    }

    /**
     * A null store means the content is kept in memory; otherwise this request stores it through
     * put, get and remove.
     */
    ObjectStoreInterface getObjectStore(Content cont) {
	if(toMemory(cont)) {
	    return null;
	} else {
	    return this;
	}
    }

    /**
     * Memory is tried for content under 100 in size, or of any size in state 4, and used only if
     * getDaedalus() grants it. For example, size 99 tries memory, and size 100 in state 1 does
     * not. On success memReleasor is set, so a later release comes back through relMem.
     */
    public boolean toMemory(Content cont) {
	boolean doit = false;

	if(cont.size() < 100) {
	    doit = true;
	} else {
	    if(getState() == 4)
		doit = true;
	}

	if(doit) {
	    if(getDaedalus().getMem(cont)) {
		cont.memReleasor = this;
		return true;
	    }
	}
	return false;
    }

    public void relMem(int size) {
	getDaedalus().relMem(size);
    }

    /**
     * Keys are Longs counting up from 0 for each request, taken under the hashfile lock so
     * concurrent puts never share a key. The counter still advances and the key is still returned
     * when the store fails.
     */
    public Object put(Object value) {
	Long keyValue;
	synchronized(hashfile) {
	    keyValue = new Long(nextid++);
	    try {
		hashfile.put(keyValue, value);
	    } catch (IOException e) {
		handleException("AsyncRequest.put", keyValue, e);
	    } catch (FileManagerException e) {
		handleException("AsyncRequest.put", keyValue, e);
	    } catch (ClassNotFoundException e) {
		handleException("AsyncRequest.put", keyValue, e);
	    } catch (HashtableOnDiskException e) {
		handleException("AsyncRequest.put", keyValue, e);
	    }
	}
	return keyValue;
    }

    /**
     * Returns null both for a missing key and after a failure.
     */
    public Object get(Object keyValue) {
	Object value = null;

	synchronized(hashfile){
	    try {
		value = hashfile.get(keyValue);
	    } catch (IOException e) {
		handleException("AsyncRequest.get", keyValue, e);
	    } catch (FileManagerException e) {
		handleException("AsyncRequest.get", keyValue, e);
	    } catch (ClassNotFoundException e) {
		handleException("AsyncRequest.get", keyValue, e);
	    } catch (HashtableOnDiskException e){
		handleException("AsyncRequest.get", keyValue, e);
	    }

	}
	return value;
    }

    /**
     * A missing key returns false and logs a warning with the current table size.
     */
    public boolean remove(Object keyValue) {
	boolean success = false;
	synchronized(hashfile) {
	    try {
		success = hashfile.remove(keyValue);
		if(!success)
		    Daedalus.message(2L,
				     getClass().getName(),
				     "Warning",
				     "AsynReq01",
				     keyValue,
				     Integer.toString(hashfile.size()));
	    } catch (IOException e) {
		handleException("AsyncRequest.remove", keyValue, e);
	    } catch (FileManagerException e) {
		handleException("AsyncRequest.remove", keyValue, e);
	    } catch (ClassNotFoundException e) {
		handleException("AsyncRequest.remove", keyValue, e);
	    } catch (HashtableOnDiskException e) {
		handleException("AsyncRequest.remove", keyValue, e);
	    }
	}
	return success;
    }

    /**
     * keyValue must not be null, since its toString() is part of the message.
     */
    private void handleException(String type, Object keyValue, Exception e) {
	Daedalus.handleHashtableFatal(getID(),
				      (new StringBuffer(type)).append("(").append(keyValue.toString()).append(")").toString(),
				      e);
    }

    public void setError(String key, Object [] args) {
	super.setError(key, args);
	// The wait is purged only while the state is below 5.
	if(waiting != null && getState() < 5)
	    waiting.purge(); 
    }

    /**
     * purge marks the request as purged and interrupts any waiting
     * thread.  If the request was already purged, the purge is passed
     * on to the collapse key or to the collapsed requests, and the ids
     * of the requests purged that way are returned.
     */

    public String purge() {
	// The purge spreads only when this call newly purged this request; a repeat purge returns
	// null. For example, with lead L holding A and B, purging A purges L, which purges B and
	// returns "B ", so A returns "B L". A lead with collapsed requests returns "" when none were
	// newly purged.
	String ids = null;
	if(!purgeInternal()) {
	    if(collapseKey != null) {
		if((ids = collapseKey.purge()) != null) {
		    ids = ids + collapseKey.getID();
		}
	    } else if(collapsed != null) {
		ids = "";

		for(int i = 0; i < collapsed.size(); i++) {
		    AsyncRequest req = (AsyncRequest) collapsed.get(i);
		    if(!req.purgeInternal()) {
			ids = ids + req.getID() + " ";
		    }
		}
		return ids;
	    }
	}
	return ids;
    }

    /**
     * Returns the previous purged flag. The wait is purged even on a repeat, but M9140 is set only
     * on the first purge, outside the lock.
     */
    private boolean purgeInternal() {
	boolean ret;

	synchronized(this) {
	    ret = setPurged();
	    if(waiting != null)
		waiting.purge();
	}

	if(!ret)
	    setError("M9140", null);
	return ret;
    }

    /**
     * reflectPurged is sent once, on the first change from false to true.
     */
    private synchronized boolean setPurged() {
	boolean ret = purged;
	purged = true;
	if(!ret)
	    getDaedalus().reflectPurged(getID());

	return ret;
    }

    public void query(DaedalusRequest client) {
	String ids = new String();

	if(collapseKey != null) {
	    ids = ids + collapseKey.getID() + " ";
	}
	if(purged) {
	    ids = ids + "purged ";
	}
	client.setWarning("M1151", new Object[] {getTrigID(),
						 getID(), 
						 requestHandler.getName(),
						 JobStats.convertState(getState()),
						 JobStats.convertQpolicy(qpolicy),
						 ids});
    }

    public void query(PrintWriter tout) {
	tout.println("<TR>");
	tout.print("<TD>");
	tout.print(getTrigID());
	tout.println("</TD>");
	tout.print("<TD>");
	tout.print(getID());
	tout.println("</TD>");
	tout.print("<TD>");
	tout.print(requestHandler.getName());
	tout.println("</TD>");
	tout.print("<TD>");
	tout.print(JobStats.convertState(getState()));
	tout.println("</TD>");
	tout.print("<TD>");
	tout.print(JobStats.convertQpolicy(qpolicy));
	tout.println("</TD>");
	String ids = "";
	if(collapseKey != null) {
	    ids = ids + collapseKey.getID() + " ";
	}
	if(purged) {
	    ids = ids + "purged ";
	}
	tout.print("<TD>");
	tout.print(ids);
	tout.println("</TD>");
	tout.println("</TR>");
    }

    synchronized void clearPurge() {
	purged = false;
    }

    /**
     * A purge that came before the wait began still reaches the new wait object.
     */
    synchronized void startWaiting(WaitObject waitObj) {
	waiting = waitObj;
	if(purged) {
	    waiting.purge();
	}
    }

    synchronized void stopWaiting() {
	waiting = null;
    }

    synchronized boolean isPurged() {
	return purged;
    }

    /**
     * A maps to 0, P to 1 and S to 2. A missing or unknown argument returns false and leaves
     * qpolicy unchanged.
     */
    boolean setQpolicy() {
	String nextArg = getNextArg();
	if(nextArg == null) {
	    setWarning("M2115", new Object[] {"-qpolicy"});
	    return false;
	}
	else if(nextArg.equals("A")) {
	    qpolicy = 0;
	}
	else if(nextArg.equals("P")) {
	    qpolicy = 1;
	}
	else if(nextArg.equals("S")) {
	    qpolicy = 2;
	}
	else {
	    setError("M9114", new Object [] {nextArg});
	    return false;
	}
	return true;

    }

    public int getQpolicy() {
	return qpolicy;
    }
    /*
     * The collapsed queue allows a subsequent request to be returned when
     * the transaction is completed.
     *
     * The subsequent request is set at the COLLAPSED state and is
     * reflected to the client, along with the id of the request it
     * was collapsed into.
     *
     * A purged request cannot take on collapsed requests.
     */

    synchronized boolean collapse(AsyncRequest req) {
	// Refusing here keeps a purged lead from taking on requests that its purge would never reach.
	if(isPurged())
	    return false;
	if(collapsed == null) {
	    collapsed = new ArrayList();
	}
	collapsed.add(req);
	// State 7 and the collapseID meta are reported so clients see the request and its lead.
	req.setState(7);
	req.collapseKey = this;
	getDaedalus().reflectMeta(req.getID(),
				  "collapseID",
				  getID());
	Daedalus.text(67108864L,
		      getClass().getName(),
		      getID(),
		      "Collapsed {0} into {1}",
		      req.getID(),
		      getID());
	return true;
    }

    int getCollapsed() {
	if(collapsed == null) {
	    return 0;
	}
	else
	    return collapsed.size();
    }

    /*
     * When the collapse queue is ready to be enqueued, the executed
     * request must call this method.
     */

    void enqueueCollapsed(WaitObject waitObj, Pluggable plug) {
	if(collapsed == null)
	    return;
	for(int i = 0; i < collapsed.size(); i++) {
	    AsyncRequest req = (AsyncRequest) collapsed.get(i);
	    // Each AckTask gets a snapshot copy of that collapsed request's own acks.
	    AckTask task = new AckTask(waitObj, req, req.getAckMsgs());
	    ((AsyncHandler) requestHandler).enqueue(plug, task);
	}
    }

    /**
     * The collapsed list is left intact after the requests are removed.
     */
    void removeCollapsed() {
	if(collapsed == null)
	    return;
	for(int i = 0; i < collapsed.size(); i++) {
	    AsyncRequest req = (AsyncRequest) collapsed.get(i);
	    getDaedalus().removeRequest(req);
	}
    }

    /**
     * Sets an acknowledgement.  The Async request saves all
     * acknowledgements that have been queued.  If the request
     * was set up to serve the role of a lead request in a collapse
     * queue, the acknowledgements other than M9140 are forwarded to
     * the requests on the collapse queue.
     */

    public void setAsyncWarning(Ack ack) {
	synchronized(this){
	    if(ackMsgs == null)
		ackMsgs = new ArrayList();
	    ackMsgs.add(ack);
	}
	// M9140 is the key purgeInternal sets. It is kept in this request's list but never forwarded
	// to collapsed requests.
	if(collapsed != null) {
	    if("M9140".equals(ack.getMessageKey()))
		return;
	    for(int i = 0; i < collapsed.size(); i++) {
		((AsyncRequest) collapsed.get(i)).setWarning(ack.getMessageKey(), ack.getMessageArgs());
	    }
	}
    }

    /*
     * AckTask obtains the records
     *
     */

    public synchronized Ack[] getAckMsgs() {
	// Never returns null, and the array is a copy that later acks do not change.
	if(ackMsgs == null)
	    return new Ack[0];
	else {
	    Ack []ackArray = new Ack[ackMsgs.size()];
	    ackMsgs.toArray(ackArray);
	    return ackArray;
	}
    }

    public int getState() {
	return state;
    }

    void setState(int state) {
	this.state = state;
	getDaedalus().reflectState(getID(), this.state);
    }
}
