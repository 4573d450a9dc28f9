package com.ibm.webos.daedalus;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.stats.JobStats;
import com.ibm.webos.daemon.BaseContent;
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
 * The AsyncRequest represents the type of command workunit that
 * will be handled by the AsyncHandler.  
 */
public class AsyncRequest extends DaedalusRequest implements QpolicyInterface, ObjectStoreInterface, MemoryReleaseInterface {

//---------------------------------------------------------------------
// Instance Variables
//---------------------------------------------------------------------

    /** 
     * the state is the current state of this request
     */
    private int state = 1;

    long startTime;

    /** 
     * the request queue policy: 0 (A), 1 (P) or 2 (S)
     */
    private int qpolicy = 0;

    /** 
     * whether or not this task is purged 
     */
    private boolean purged = false;

    /**
     * WaitObject for a thread that is going to respond to this request
     */
    private WaitObject waiting = null;

    /**
     * ArrayList to save acknowledgements for this request.
     * Initialize lazily with setAsyncWarning invocation
     */
    private ArrayList ackMsgs = null;

    /** 
     * Hashfile to hold intermediate results
     */
    private HashtableOnDisk hashfile;

    /** 
     * nextid is used as the hashfile key
     */
    private static long nextid = 0;

    /**
     * collection of collapsed requests
     */
    private ArrayList collapsed = null;

    /**
     * the request this one was collapsed into, if any
     */
    private AsyncRequest collapseKey = null;

//---------------------------------------------------------------------
// Methods
//---------------------------------------------------------------------

    /**
     * Clear references to enable GC
     */
    public void clearRefs() 
    {
        super.clearRefs();
        if (ackMsgs!=null) ackMsgs.clear();
        ackMsgs = null;
        hashfile = null;
    }

    /**
     * Constructor for single threads to make generic requests
     * @param h AsyncHandler of the requests
     * @param command the name of the command executed by this request
     * @param r the object to respond to as results become available
     */
    AsyncRequest(AsyncHandler h, String command, DaedalusResponse r)
    {
        super(h, command, r);
    }

    /**
     * Constructor for multi-threading to create sub-requests
     * @param h AsyncHandler of the sub-request
     * @param command the name of the command executed by this request
     * @param ID the request ID
     */
    AsyncRequest(AsyncHandler h, String command, int ID)
    {
        super(h, command, ID);
    }

    /**
     * See Command.parse for details
     */
    public boolean parse(String cmd)
    {
        // The option counts as handled even when its value is rejected; setQpolicy reports the
        // problem itself.
        if (TokenUtil.abbrev(cmd, "-qpolicy", 3)) {
            setQpolicy();
            return true;
        } else return super.parse(cmd);
    }

    /**
     * Call handler to execute this workunit
     */
    public void run() 
    { 
        AsyncHandler h = (AsyncHandler)requestHandler;
        h.run(this);
    }


    /**
     * Set the hashtable associated with this request
     */
    void setHashtable(HashtableOnDisk h)
    {
        hashfile = h;
    }

    /**
     * Decide if this respose goes to memory or to disk
     */
    ObjectStoreInterface getObjectStore(BaseContent c)
    {
        // A null store means the content stays in memory; otherwise this request's hashfile holds
        // it.
        if (toMemory(c)) return null;
        return this;
    }

    /**
     * Small contents (expected size under 100) and contents arriving while the state is 4 are kept
     * in memory, but only if getMem can reserve the bytes. Setting memReleasor hands the
     * reservation back later through relMem. A negative size means unknown; that content stays in
     * memory and reserves nothing.
     */
    public boolean toMemory(BaseContent c) {
        boolean tomem = false;
        int size = c.getExpectedSize();
        if (size>=0) {
            if (size < 100) {
                // if small
                tomem = true;
            } else if (getState() == 4) {
                // if stopped up
                tomem = true;
            }
            if (tomem && getDaedalus().getMem(size)) {
                c.memReleasor = this;
                return true;
            }
            // Either not a candidate for memory or the reservation was refused, so the content
            // goes to disk.
            return false;
        }
        // unknown size stays in memory
        return true;
    }
    

    /**
     * Returns bytes reserved by toMemory through getMem; the size must match that reservation.
     */
    public void relMem(int size)
    {
        getDaedalus().relMem(size);
    }

    /**
     * see ObjectStoreInterface for details
     */
    public Object put(Object data)
    {
        Long newid;
        // The hashfile is locked rather than this request, so every request sharing it gets unique
        // keys. Ids come from one counter shared by all requests. The id is taken before the write,
        // so a failed write still advances nextid.
        synchronized(hashfile) {
            synchronized(AsyncRequest.class) {
                newid = new Long(nextid);
                nextid++;
            }

            try {
                hashfile.put(newid, data);
            } catch (IOException x) {
                handleException("AsyncRequest.put", newid, x);
            } catch (FileManagerException x) {
                handleException("AsyncRequest.put", newid, x);
            } catch (ClassNotFoundException x) {
                handleException("AsyncRequest.put", newid, x);
            } catch (HashtableOnDiskException x) {
                handleException("AsyncRequest.put", newid, x);
            }
        }
        return newid;
    }

    /**
     * see ObjectStoreInterface for details
     */
    public Object get(Object key)
    {
        Object rc;
        synchronized(hashfile) {
            rc = null;
            try {
                rc = hashfile.get(key);
            } catch (IOException x) {
                handleException("AsyncRequest.get", key, x);
            } catch (FileManagerException x) {
                handleException("AsyncRequest.get", key, x);
            } catch (ClassNotFoundException x) {
                handleException("AsyncRequest.get", key, x);
            } catch (HashtableOnDiskException x) {
                handleException("AsyncRequest.get", key, x);
            }
        }
        return rc;
    }

    /**
     * see ObjectStoreInterface for details
     */
    public boolean remove(Object key)
    {
        boolean rc;
        synchronized(hashfile) {
            rc = false;
            try {
                rc = hashfile.remove(key);
                // A missing key is logged with the current table size and reported as false.
                if (!rc) 
                    Daedalus.message(2L, getClass().getName(), "Warning", "AsynReq01", key, Integer.toString(hashfile.size()));
            } catch (IOException x) {
                handleException("AsyncRequest.remove", key, x);
            } catch (FileManagerException x) {
                handleException("AsyncRequest.remove", key, x);
            } catch (ClassNotFoundException x) {
                handleException("AsyncRequest.remove", key, x);
            } catch (HashtableOnDiskException x) {
                handleException("AsyncRequest.remove", key, x);
            }
        }
        return rc;
    }

    private void handleException(String name, Object key, Exception e)
    {
        Daedalus.handleHashtableFatal(getID(), name+"("+key.toString()+")" , e);
    }

    /**
     * Override super's setError to terminate this request
     */
    public void setError(String key, Object[] args)
    {
        super.setError(key, args);
        // Only states below 5 release the waiting thread.
        if (waiting!=null && getState()<5) waiting.purge();
    }

    /**
     * Purge this job from the task queues.
     */
    public String purge()
    {
        // Returns null when this request was already purged. Otherwise the purge spreads: a
        // collapsed request purges the one it was collapsed into, and the head purges its
        // collapsed requests. Example: B and C are collapsed into A. Purging B purges A, A purges
        // C (B is already purged), giving "C " plus A's ID.
        String rc = null;
        if (!purgeInternal()) {
            if (collapseKey!=null) {
                rc = collapseKey.purge();
                if (rc!=null) rc += collapseKey.getID();
            } else if (collapsed!=null) {
                rc = "";
                for (int i=0; i<collapsed.size(); i++) {
                    AsyncRequest d = (AsyncRequest)collapsed.get(i);
                    // Only newly purged requests are listed.
                    if (!d.purgeInternal()) rc += d.getID()+" ";
                }
                return rc;
            }
        }
        return rc;
    }

    /**
     * priv interface to purge
     */
    private boolean purgeInternal()
    {
        boolean prevVal;
        // The flag is set and the wait released under the same lock as startWaiting, so a thread
        // that starts waiting later still sees the purge.
        synchronized (this) {
            prevVal = setPurged();
            if (waiting != null) waiting.purge();
        }
        // Only the first purge reports M9140. This runs outside the lock.
        if (!prevVal) setError("M9140", null);
        return prevVal;
    }

    /**
     * Mark this task purged and return the previous value
     */
    private synchronized boolean setPurged()
    {
        // Called with the lock held by purgeInternal; the monitor is reentrant. reflectPurged runs
        // only on the first purge.
        boolean prevVal = purged;
        purged = true;

        // reflect only the first time
        if (!prevVal) getDaedalus().reflectPurged(getID());

        return prevVal;
    }

    /**
     * Return a warning containing information from this job
     */
    public void query(DaedalusRequest tr)
    {
        // The extra column lists the ID this request was collapsed into, and "purged" if set.
        String special = "";

        if (collapseKey!=null) special+=collapseKey.getID()+" ";
        if (purged) special+="purged ";

        tr.setWarning("M1151",
                       new Object[] {getTrigID(), getID(), requestHandler.getName(),
                       JobStats.convertState(getState()),
                       JobStats.convertQpolicy(qpolicy), special});
    }
    
    /**
     * Write Job stats
     */
    public void query(PrintWriter pw)
    {
        pw.println("<TR>");

        pw.print("<TD>");
        pw.print(getTrigID());
        pw.println("</TD>");

        pw.print("<TD>");
        pw.print(getID());
        pw.println("</TD>");

        pw.print("<TD>");
        pw.print(requestHandler.getName());
        pw.println("</TD>");

        pw.print("<TD>");
        pw.print(JobStats.convertState(getState()));
        pw.println("</TD>");

        pw.print("<TD>");
        pw.print(JobStats.convertQpolicy(qpolicy));
        pw.println("</TD>");

        String special = "";
        if (collapseKey!=null) special+=collapseKey.getID()+" ";
        if (purged) special+="purged ";

        pw.print("<TD>");
        pw.print(special);
        pw.println("</TD>");
        pw.println("</TR>");
    }

    /**
     * clear purge
     */
    synchronized void clearPurge()
    {
        purged = false;
    }

    /**
     * Set WaitObject for this request
     */
    synchronized void startWaiting(WaitObject w)
    {
        waiting = w;
        // A purge that came before waiting began still releases the new wait object.
        if (purged) waiting.purge();
    }

    /**
     * Remove WaitObject from this request
     */
    synchronized void stopWaiting()
    {
        waiting = null;
    }

    /**
     * Is this task purged
     */
    synchronized boolean isPurged()
    {
        return purged;
    }

    /**
     * See the Qpolicy interface for details
     */
    boolean setQpolicy()
    {
        // Consumes the next argument. A missing value gives warning M2115 and an unknown one gives
        // error M9114; either way qpolicy is left unchanged. Values are case sensitive: A to 0, P
        // to 1, S to 2.
        String tmp = getNextArg();  
        if (tmp==null) {
            setWarning("M2115", new Object[] {"-qpolicy"});
            return false;
        } else if (tmp.equals("A")) {
            qpolicy = 0;
        } else if (tmp.equals("P")) {
            qpolicy = 1;
        } else if (tmp.equals("S")) {
            qpolicy = 2;
        } else {
            setError("M9114", new Object[] {tmp});
            return false;
        }
        
        return true;
    }

    /**
     * See the Qpolicy interface for details
     */
    public int getQpolicy() { return qpolicy; }

    /**
     * Collapse the given request into this one
     */
    synchronized boolean collapse(AsyncRequest dr)
    {
        // A purged request accepts no new collapsed requests. The collapsed one moves to state 7
        // and keeps a link back here.
        if (isPurged()) return false;
        if (collapsed==null) collapsed = new ArrayList();
        collapsed.add(dr);
        dr.setState(7);
        dr.collapseKey = this;
        getDaedalus().reflectMeta(dr.getID(), "collapseID", getID());

        // trace
        Daedalus.text(67108864L, getClass().getName(), getID(), "Collapsed {0} into {1}", dr.getID(), getID());

        return true;
    }

    /**
     * return the number of requests collapsed into this one
     */
    int getCollapsed() { return (collapsed==null?0:collapsed.size()); }

    /**
     * Enqueue AckTasks to make collapsed requests done
     */
    void enqueueCollapsed(WaitObject wcnt, Pluggable hndlr)
    {
        if (collapsed==null) return;

        // Each collapsed request gets its own AckTask carrying its own stored acks.
        for (int i=0; i<collapsed.size(); i++) {
            AsyncRequest d = (AsyncRequest)collapsed.get(i);
            AckTask r = new AckTask(wcnt, d, d.getAckMsgs());
            ((AsyncHandler)requestHandler).enqueue(hndlr, r);
        }
    }

    /**
     * Remove all the requests collapsed into this one
     */
    void removeCollapsed()
    {
        if (collapsed==null) return;

        for (int i=0; i<collapsed.size(); i++) {
            AsyncRequest d = (AsyncRequest)collapsed.get(i);
            getDaedalus().removeRequest(d);
        }
        
    }

    /**
     * Saves the Ack object (async warnings) into ackMsgs array.
     */
    public void setAsyncWarning(Ack a)
    {
        synchronized (this) {
            if (ackMsgs==null) ackMsgs = new ArrayList();
            ackMsgs.add(a);
        }

        // M9140 is the key purgeInternal reports. It is not copied to collapsed requests, since
        // purge() purges those directly.
        if (collapsed==null || "M9140".equals(a.getMessageKey())) return;

        for (int i=0; i<collapsed.size(); i++) {
            AsyncRequest c = (AsyncRequest)collapsed.get(i);
            c.setWarning(a.getMessageKey(), a.getMessageArgs());
        }
    }

    /**
     * Get ackMsgs stored from AckTasks and setAsyncWarning
     */
    public synchronized Ack [] getAckMsgs()
    {
        // Never null; no stored acks gives an empty array.
        if (ackMsgs==null) return new Ack[0];
        Ack[] acks = new Ack[ackMsgs.size()];
        ackMsgs.toArray(acks);
        return acks;
    }

    /** 
     * Get state of this request.
     */ 
    public int getState() { return state; }

    /**
     * set state
     */
    void setState(int newstate)
    {
        // Every state change is also reported to Daedalus under this request's ID.
        state = newstate;
        getDaedalus().reflectState(getID(), state);
    }

}
