package com.ibm.webos.daemon;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.util.LogInterface;

/** Task handler that is being used for the dispatcher component
 * Not a public API.
 */

public class PluggableTaskHandler extends BaseTaskHandler
{
	protected boolean enabled = true;
    protected int maxRetry;
    protected DeferredDispatcher retryQueue;
	
	/**
	 * Constructor for TaskHandler.
	 *
	 * @param name The name of this Pluggable used in logging and stats.
	 * @param level Determines the level of logging.
	 * @param log The log that is used to log for this client.
	 * @param threads The initial status of this handler.
     * @param maxRetry The number of deferred retries allowed for this task.
	 */
	protected PluggableTaskHandler (String name, int level, LogInterface log, int threads, int maxRetry)
	{
		super(name, level, log);
		changeStatus(threads);
        if (maxRetry < 0)
          this.maxRetry = Daemon.theDaemon.maxRetry;
        else
          this.maxRetry = maxRetry;
        this.retryQueue = Daemon.theDaemon.deferQueue;
    }

    /**
     * Defer this task
     * @param work The work to defer.
     * @param retries the number of times this task has been deferred.
     * @return True if the task was defered.
     */

     public boolean deferTask(Task work, int retries)
     {
         boolean defer = false;
         if (retries < maxRetry && retryQueue != null)
         {
             retryQueue.addWork(work);
             defer = true;
         }
         if (defer)
             text (274877906944L, getClass().getName(), work.getID(), "Defering task for handler {0} retry number {1}", getName(), Integer.toString(retries));
         updateCounts(defer);
         return defer;
     }
	
	/**
	 * Change the status: 0 enables, 1 disables.
	 *
	 * @param status the new status
	 * @return false if the status is unknown
	 */
	public boolean changeStatus(int status)
	{
		switch (status)
		{
			case 0:
				enabled = true;
				break;
			case 1:
				enabled = false;
				break;
			default:
				return false;
		}		
		return true;
	}
	
	/**
	 * Get enabled flag
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	/**
	 *
	 * Get status id of this Pluggable can be active or suspended 
	 * @return current status.
	 */
	public int getStatus()
	{
		if (enabled)
			return 0;
		else
			return 1;
	}
	
}
