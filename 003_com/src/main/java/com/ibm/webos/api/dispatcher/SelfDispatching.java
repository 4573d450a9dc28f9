package com.ibm.webos.api.dispatcher;

import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.util.LogInterface;

/** 
 * Interface provided by a class that can handle dispatching itself and maintain stats on the 
 * dispatching.
 * 
 * @see #getName
 */

public interface SelfDispatching extends LogInterface {
    /**
     * Task status that is enabled.
     * 
     * @see com.ibm.webos.api.stats.TaskStats
     */
    public static final int ENABLED = 0;
    /**
     * Task status that causes new tasks to be ignored.
     * Currently running tasks will still run until finished.
     *
     * @see com.ibm.webos.api.stats.TaskStats
     */
    public static final int DISABLED = 1;
    /**
     * Task status in which new tasks are queued and not processed.
     * To resume the handling of queued tasks send the status change request
     * to enabled.  Running tasks will run to completion.
     *
     * @see com.ibm.webos.api.stats.TaskStats
     */
    public static final int SUSPENDED = 2;
    /**
     * Task status in which new tasks are queued and not processed.
     * To resume the handling of queued tasks when the load condition of the server goes
     * below the watermark.  Running tasks will continue running.
     *
     * @see com.ibm.webos.api.stats.TaskStats
     */
    public static final int AUTOSUSPENDED = 3;

    /**
     * Get the name assigned to this class by the dispatcher.
     * 
     * @return String the name
     */
    String getName();
    
    /**
     * Handler told task that it will defer running it.
     *
     * @param t the task which is being deferred
     * @param retrycnt number of retries the task has been
     * tries before
     * @return boolean true to cause the task to wait until the task is retried
     *
     * @see com.ibm.webos.api.stats.TaskStats
     */
    boolean deferTask(Task t, int retrycnt);
    
    /**
     * Task has been moved from active to queued, but has not been processed yet.
     * 
     * @param t Task that was requeued.
     */
    void requeue(Task t);
    
    /**
     * Notify the dispatcher that the task is ready to be processed.
     * This should wake up the SelfDispatching Thread.
     * 
     * @param t Task to add to the task queue.
     */
    void enqueue(Task t);

      /**
       * Determine if this instance is still enabled.
       *
       * @return boolean true if this is enabled (or suspended)
       */
    boolean isEnabled();

    /**
     * Change the status of the object.
     * @param newStatus The new status. 
     * @return boolean True if the status was modified.
     * @see com.ibm.webos.api.stats.TaskStats
     */
    boolean              changeStatus(int newStatus);
    
    /**
     * Fills the given task stats for this object.
     */
    boolean              getTaskStats(TaskStats estats);
    
    /**
     * Routine treat the failure of the task.
     *
     * @param t task that was being processed when the exception occured
     */
    void handleFailedTask(Task t);

    /**
     * Dereferente the object
     */
    void destroy();
}
