package com.ibm.webos.cddo;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.PluggableTaskHandler;
import com.ibm.webos.plugin.DaemonPluggable;

/**
 * Task handler for the CDDO daemon.  Its status is taken from the
 * CDDODistributor it serves.
 */

public class CDDOTaskHandler extends PluggableTaskHandler
{
    /**
     * The distributor this handler reports status for
     */
    protected CDDODistributor dist;

    /**
     * Name, thread count, initial status and retry limit come from the pluggable.
     */
    public CDDOTaskHandler(CDDODistributor dist, DaemonPluggable pluggable)
    {
	super(pluggable.getName(), pluggable.getNumThreads(), dist, 
	      pluggable.getInitialStatus(), pluggable.maxRetry());
	this.dist = dist;
    }


    /**
     * Set the status of this task handler
     *
     * @param newStatus the new status of the pluggable
     * @return the distributor's result, false if there is no distributor
     */
    public boolean changeStatus (int newStatus)
    {
	// Only this method tolerates a null distributor. The others dereference dist directly.
	if (dist == null) return false;
	return dist.changeStatus(newStatus);
    }

    public boolean isEnabled ()
    {
 	return dist.isEnabled();
    }

    public int getStatus ()
    {
	return dist.getStatus();
    }
    

    // defer only when the distributor asks for it; otherwise count the
    // task and drop it
    public boolean deferTask (Task task, int deferFor)
    {
	if (dist.shouldDefer())
	    return super.deferTask(task, deferFor);

	updateCounts(false);
	return false;
    }

}
