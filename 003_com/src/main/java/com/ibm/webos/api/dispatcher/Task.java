package com.ibm.webos.api.dispatcher;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.dispatcher.WaitObject;

/** 
 * Abstract class used as a holder for tasks.
 * 
 * This handles the infrastructure pieces for a task. The
 * application must add their processing code to the executeAction
 * method.
 *
 */

public abstract class Task implements Runnable, APIInterface {

    // Comparator is treated as equals.  Jobs are not unique, so be sure 
    // to use unique integers when assigning Comparators to jobs.
    public static final Integer WORST_PRIORITY = new Integer(Integer.MAX_VALUE);

    /**
     * May be null. Every use checks for null, and clearRefs nulls it after a run that is not
     * deferred.
     */
    protected WaitObject           wcnt;
    protected int                  retryCnt = 0;
    protected String               errmsg = null; 
    protected Pluggable            plug = null;
    private SelfDispatching        handler = null;
    /**
     * Defaults to Integer.MAX_VALUE so that, with lowest-first ordering, a task with no priority
     * set sorts behind any smaller Integer priority.
     */
    private Comparable             priority = WORST_PRIORITY;

    /**
     * After this runs, requeue and isPurged dereference a null handler, so the task must get
     * setEnqueued(handler) again before any reuse.
     */
    protected void clearRefs() {
        handler = null;
        wcnt = null;
        errmsg = null;
        plug = null;
    }

    /**
     * Create simple task without any wait count.
     * The wait object will be set to null
     */
    public Task() { 
        this(null);
    }

    /**
     * Register a task with a wait count.
     * The wait count is incremented before the job runs and
     * decremented when the job has finished running.
     */
    public Task(WaitObject waitcnt) {
        wcnt = waitcnt;
    }

    /**
     * Set the priority of this job.
     * Priorities work on lowest comparator.
     */
    public void setPriority(Comparable p) { priority = p; }

    /**
     * Retrieve the current priority of this job.
     */
    public Comparable getPriority() { return priority; }

    /**
     * Retrieve the name of the SelfDispatching object this is enqueued to.
     * @return String the name of the handler which this task in assigned to. An empty
     * string is returned if the task is not enqueued.
     */
    protected String getHandlerName() {
        if(handler == null) {
            return "";
        }
        return handler.getName();
    }

    /**
     * Notify the task that it has been assigned to the SelfDispatching object.
     */
    public final void setEnqueued(SelfDispatching handlerArg) {
        // The handler is stored before the wait count is incremented, so it is already in place
        // when the task is counted.
        this.handler = handlerArg;
        setEnqueued();
    }

    /**
     * Set the pluggable associated with this task.
     * 
     * To verify that the proper pluggable is being assigned to this
     * job -- override the verifyPluggable method.
     * 
     * @throws DispatchingException exception throw if the pluggable is not valid.
     */
    public void setPluggable(Pluggable plug) throws DispatchingException {
        // The field is assigned before verification so that overrides of verifyPluggable can
        // inspect the candidate.
        this.plug = plug;
        if(!this.verifyPluggable()) {
            throw new DispatchingException("Invalid pluggable specified");
        }
    }

    /**
     * Verify that the pluggable assigned to this task is valid.
     */
    public boolean verifyPluggable() {
        return true;
    }

    /**
     * Restart processing of the task.
     * Add the task to the dispatching queue, and count it off the deferral that held it.
     * Remember to return false from executeAction before calling this
     * routine.
     */
    public void requeue() {
        // Requires a handler from setEnqueued(SelfDispatching); it is null before that and after
        // clearRefs. The wait count is taken first, as the requeued run may end and clear it before
        // the deferral it replaces is counted off.
        WaitObject w = wcnt;
        this.handler.requeue(this);
        if (w != null)
            w.decrement();
    }

    /**
     * This should be called when the task has been enqueued.
     */
    public final void setEnqueued() {
        if(wcnt!=null) {
            wcnt.increment();
        }
    }

    /**
     * This should be called when the task has been dequeued.
     */
    public final void setDequeued() {
        if(wcnt!=null) {
            wcnt.decrement();
        }
    }

    /**
     * Used to run the action by the thread 
     */
    public final void run() {
        boolean ret;
        boolean clearReferences;

        // References are kept only when the handler accepts a deferral, because the task will run
        // again and needs handler, wcnt and plug.
        clearReferences = true;
        // A task purged before it starts skips executeAction but still reaches setDequeued below.
        if(!isPurged()) {
            ret = false;
            try {
                ret = executeAction();
            } catch(Throwable t) {
                handler.exception(132L, this.getClass().getName(), "Exception", t);
                setError(t.toString());
            }

            if(ret) {
                postTaskProcessing();
            } else if(!isPurged()) {
                // The count is passed before it is incremented, so the first deferral sees 0.
                if(!handler.deferTask(this, retryCnt)) {
                    processFailingTask();
                } else {
                    clearReferences = false;
                    retryCnt++;
                }
            } else {
                // Processing was stopped by the purging code.
                setFinalError(getError());
            }
        }

        // Every run ends with one decrement, matching one setEnqueued increment. It must come
        // before clearRefs, which nulls wcnt.
        setDequeued();
        if(clearReferences) {
            clearRefs();
        }
    }

    /**
     * Handler encountered an error and has decided not
     * to retry the task.
     */
    private void processFailingTask() {
        handler.handleFailedTask(this);
        setFinalError(getError());
    }   

    /**
     * Can the processing of the job be halted.
     *
     * @return boolean true if the job processing should halt.
     */
    protected boolean isPurged() {
        // A purge through the wait object is checked before the handler state.
        if(wcnt != null && wcnt.isPurged())  { // Someone else purged the job
            return true;
        }
        // Any handler that reports not enabled makes the task count as purged, so it is neither
        // run nor retried.
        if(handler.isEnabled()) { // the handler is still enabled
            return false;
        }
        return true;
    }

    /**
     * Task completed called.
     * Subclasses can override this; by default it does nothing.
     */
    protected void postTaskProcessing() { };

    /**
     * Sets the error string for this task.
     *
     * @param err Error string to log when the adapter has to give up.
     */
    public final void setError(String err) {
        errmsg = err;
    }

    private String getError() {
        if(errmsg == null) {
            return "";
        }
        // Line breaks become tabs so the final error stays on one log line. For example, "a\nb"
        // yields ": a\tb", and no error yields "".
        String ret = errmsg.replace('\n', '\t');
        ret = ret.replace('\r', '\t');
        return ": " + ret;
    }
    
    
    /**
     * Routine to execute the task.
     * This method must be overriden to implement business code.
     *
     * @return true if the task completed successfully, false if it failed
     */
    protected abstract boolean executeAction();

    /**
     * Retrieve the value associated with the task.
     * 
     * @return String id to reference the task.
     */
    public abstract String getID();

    /**
     * The task has failed and is not going to be retried.
     * Log the message with the message text.
     */
    public abstract void setFinalError(String errmsg);

}
