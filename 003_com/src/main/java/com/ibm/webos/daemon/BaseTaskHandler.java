/*
 * Queues tasks in a TreeDispatcherQueue keyed by each task's priority. enqueue adds a task only
 * while isEnabled holds, and requeue puts it at the front without that check. The failed, retried
 * and defered counters change under the dispatcher queue's lock. getTaskStats reads them under
 * that same lock together with the queue's own totals. Status, enabling and deferral are simple
 * defaults in this class.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.dispatcher.SelfDispatching;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.DispatcherStats;
import com.ibm.webos.dispatcher.TreeDispatcherQueue;
import com.ibm.webos.util.LogInterface;
import com.ibm.webos.util.LogRouter;

public class BaseTaskHandler extends LogRouter implements SelfDispatching {
    protected String name;

    protected TreeDispatcherQueue treeQueue = null;

    protected int defered = 0;
    protected int failed = 0;
    protected int retried = 0;
    protected int numthreads = -1;

    public boolean getTaskStats(TaskStats tstats) {
        // Holding the queue lock keeps the counters and the dispatcher totals consistent with one
        // another in a single snapshot.
        synchronized(getQueue()) {
            tstats.failed = failed;
            tstats.retried = retried;
            tstats.defered = defered;
            tstats.numthreads = numthreads;
            tstats.status = getStatus();
            DispatcherStats dstats = getQueue().getDispatcherStats();
            tstats.totalActive = dstats.totalActive;
            tstats.totalAdded = dstats.totalAdded;
            tstats.totalQueued = dstats.totalQueued;
        }
        return true;
    }

    /**
     * Unlike the public constructor, this one creates no treeQueue and leaves numthreads at -1.
     */
    protected BaseTaskHandler(String name, LogInterface log) {
        super(log);
        this.name = name;
    }

    public BaseTaskHandler(String name, int threads, LogInterface log) {
        this(name, log);
	numthreads = threads;
        treeQueue = new TreeDispatcherQueue(this.name, threads, log);
    }

    public String getName() 			{ return name; }
    public boolean isEnabled() 			{ return true; }
    public int getStatus()			{ return 0; }
    public boolean changeStatus(int newStatus)  { return false; }
    /**
     * Decrements defered to balance the increment from updateCounts(true); a task that is retried
     * and then requeued leaves defered unchanged but adds 1 to failed and retried.
     */
    public final void requeue(Task t) 		{ updateRetryCount(); enqueue(t, true); }
    public final void enqueue(Task t)  		{ if (isEnabled()) enqueue(t, false); }
    protected final void enqueue(Task t, boolean flag) {
        // The owning handler is recorded on the task before it is queued.
        t.setEnqueued(this);
        do_enqueue(t, flag);
    }
    protected void do_enqueue(Task t, boolean flag) {
	Comparable priority = t.getPriority();
	if (flag) treeQueue.enqueueFirst(priority, t);
	else	  treeQueue.enqueue(priority, t);
    }
    /**
     * The base version never defers: it counts a failure without a retry and returns false.
     */
    public boolean deferTask(Task t, int timeout) { 
        updateCounts(false);
        return false;
    }

    protected void updateRetryCount() {
        synchronized(getQueue()) {
            defered--;
        }
    }

    /**
     * failed always goes up; a retry also raises retried and defered.
     */
    protected void updateCounts(boolean retry) {
        synchronized(getQueue()) {
            failed++;
            if (retry) { retried++; defered++; }
        }
    }
    protected DispatcherQueue getQueue() {
        return treeQueue.getQueue();
    }
    public void handleFailedTask(Task task) {
        Daemon.handleFailedTask(getName(), task);
    }
    public void destroy() {	getQueue().close(); }
}
