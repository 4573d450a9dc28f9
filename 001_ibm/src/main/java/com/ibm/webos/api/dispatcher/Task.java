package com.ibm.webos.api.dispatcher;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.dispatcher.WaitObject;

/**
 * A task is the fundamental unit of work in the dispatcher.<br>
 * Tasks are queued through the IDispatcher interface or through the
 * SelfDispatching interface.<br>
 * 
 * Tasks that need to wait for completion of others use 
 * one of the {@link WaitObject} subclasses.<br>
 * 
 * Priorities are overridable so be cognizant of that
 * when subclassing.
 */
public abstract class Task implements Runnable, APIInterface
    {
    /**
     * constant to indicate the worst possible priority 
     * (default).
     */
    public static final Integer WORST_PRIORITY = new Integer(Integer.MAX_VALUE);

    /**
     * The count of retries if
     * this task is deferred.
     */
    protected int retryCnt;

    /**
     * Optional wait handle used by this task.<br>
     * It is optional so consider possible null when
     * overriding.
     */
    protected WaitObject wcnt;

    /**
     * Store task error message here
     * as task execution cannot throw exceptions.
     */
    protected String errmsg;

    /**
     * Pluggable used by task.<br>
     * Set through setPluggable().
     */
    protected Pluggable plug;

    /**
     * The handler which enqueues this task.<br>
     * Used in dequeuing operation.
     */
    private SelfDispatching handler;

    /**
     * The task priority is used by 
     * the dispatcher. It defaults to the 
     * worst priority.
     */
    private Comparable priority;

    /**
     * Use during finalization.
     * Method and all subclass implementations
     * of clearRefs() <b>must</b> call superclass.
     */
    protected void clearRefs()
        {
        // Only handler, wcnt, errmsg and plug are cleared; priority and retryCnt keep their
        // values.
        handler=null;
        wcnt=null;
        errmsg=null;
        plug=null;
        }

    /**
     * constructor.
     */
    public Task()
        {
        // With no wait object, setEnqueued() and setDequeued() change no count.
        this(null);
        }

    /**
     * Constructor with reference to task under WaitObject.
     */
    public Task(WaitObject waitobj)
        {
        //initialize
        retryCnt=0;
        errmsg=null;
        plug=null;
        handler=null;
        priority=WORST_PRIORITY;

        //set defined arg
        wcnt=waitobj;
        }

    /**
     * Sets task priority.
     * Not locked.
     */
    public void setPriority(Comparable priority)
        {
        this.priority=priority;
        }

    /**
     * Get the priority.
     */
    public Comparable getPriority()
        {
        return priority;
        }

    /**
     * Get handler name, or an empty string if
     * there is no handler.
     */
    protected String getHandlerName()
        {
        // Lets a task with no handler set still report a name without failing.
        if(handler==null)
            return "";

        return handler.getName();
        }

    /**
     * Sets the handler and marks the task
     * as enqueued.
     */
    public final void setEnqueued(SelfDispatching disp)
        {
        // The handler is stored before the wait object is incremented. run(), requeue() and
        // isPurged() use it without a null check, so it must be set before the task runs.
        handler=disp;
        setEnqueued();
        }

    /**
     * Assigns the pluggable.<br>
     * Throws exception if the pluggable does not pass
     * verifyPluggable().
     */
    public void setPluggable(Pluggable pluggable) 
    	throws DispatchingException
        {
        // The field is assigned before the check so verifyPluggable() can inspect it. If the check
        // fails, the exception is thrown but the field still holds the given pluggable.
        plug=pluggable;
        if(!verifyPluggable())
            throw new DispatchingException("Invalid pluggable specified");
        }


    /**
     * Returns true if current pluggable is compatible with 
     * the plugin type, false otherwise.<br>
     * Default returns true.
     */
    public boolean verifyPluggable()
        {
        return true;
        }

    /**
     * Requeues this task with its handler.
     */
    public void requeue()
        {
        // Requires a handler set through setEnqueued(SelfDispatching).
        handler.requeue(this); 
        }

    /**
     * Increment wrapped wait object, if any.
     */
    public final void setEnqueued()
        {
        // Each increment must be matched by one setDequeued(), or the wait object's count stays
        // raised. run() decrements once on every path, including a deferred retry.
        if(wcnt!=null)
            wcnt.increment();
        }

    /**
     * Dequeue operations should use this.<br>
     * Decrements wrapped wait object, if any.
     */
    public final void setDequeued()
        {
        if(wcnt!=null)
            wcnt.decrement();
        }


    /**
     * Runs the action method.<br>
     * If executeAction() does not succeed and the task
     * is not purged, the handler may defer the task for
     * a retry; otherwise the failure is handled and the
     * final error is set.<br>
     * Plugin can generate warning or error logs that are 
     * set with setError().
     */
    public final void run()
        {
        //init
        boolean clearRefs=true;

        //check for purge
        if(!isPurged())
            {
            //init execution
            boolean rc=false;

            //execute action
            try 
            	{
                // Throwable is caught, so even an Error ends as a failed action with rc false. Its
                // text replaces any message the action set, and the retry or failure path follows.
                rc=executeAction();
            	}
            catch(Throwable e)
                {
                //log that this occured!
                handler.exception(132L,this.getClass().getName(), "Exception", e);

                //write it into the task's error message
                setError(e.toString());
                }

            // Purge is checked again because it may have happened while the action ran. On failure
            // the handler gets the retry count, 0 on the first failure. A deferred task keeps its
            // references for the retry. Otherwise the failure is handled and then the final error
            // is set. A purged task only gets its final error.
            if(rc)
                {
                //action succeeded
                postTaskProcessing();
                }
            //look for purged state
            else if(!isPurged())
                {
                //not purged 
                if(handler.deferTask(this,retryCnt))
                    {
                    //count the retry
                    retryCnt++;

                    //keep references for the retry
                    clearRefs=false;
                    }
                else
                    {
                    //report final error
                    processFailingTask();
                    }

                }
            else
                {
                //set final error if error
                setFinalError(getError());
                }
            }

        //clear enqueued
        setDequeued();

        //clear refs if not deferred
        if(clearRefs)
            clearRefs();
        }

    /**
     * local implementation for report of failure.
     */
    private void processFailingTask()
        {
        //do overridden implementation
        handler.handleFailedTask(this);

        //set final error
        setFinalError(getError());
        }


    /**
     * Returns true if the wait object is purged
     * or the handler is disabled.
     */
    protected boolean isPurged()
        {
        //watch for purged parent
        if(wcnt!=null&&wcnt.isPurged())
            return true;

        // A disabled handler counts as purged, so its tasks are neither run nor retried.
        if(handler.isEnabled())
            return false;
        
        //handler is disabled
        return true;
        }


    /**
     * Called after executeAction() succeeds.<br>
     * Default does nothing.
     */
    protected void postTaskProcessing()
        {
        //nothing, override if needed
        }

    /**
     * Set the local error.<br>
     * Call this when an error occurs.<br>
     * Also used for final error.
     */
    public final void setError(String msg)
        {
        // Null clears the message; getError() then yields an empty string.
        errmsg=msg;
        }

    /**
     * Get local error.
     */
    private String getError()
        {
        // setFinalError() never receives null, only an empty string.
        if(errmsg==null)
            return "";

        //replace carriage returns and newlines with tabs!
        String tmp=errmsg.replace('\n','\t');
        // The result is prefixed so it can be appended to a message and is kept on one line;
        // "a\r\nb" becomes ": a\t\tb".
        return ": "+tmp.replace('\r','\t');
        }


    // ++++++++++ MUST OVERRIDE METHODS BELOW ++++++++++++

    /**
     * Operational method.<br>
     * Just return state and publish error with setError();
     * @return true if the action succeeded
     */
    protected abstract boolean executeAction();

    /**
     * Controls what final action is to 
     * be taken
     * when a task fails (and will not
     * be retried) or is purged.
     * MUST OVERRIDE!
     */
    public abstract void setFinalError(String msg);

    /**
     * Override this to allow for better identification 
     * of tasks.
     */
    public abstract String getID();


    }
