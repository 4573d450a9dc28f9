package com.ibm.webos.dispatcher;

/**
 * A DispatcherStats object accumulates the stats for one or more
 * queues.
 *
 */
public class DispatcherStats
{
    /**
     * updateStats adds rather than assigns, so one object can total several queues, as
     * PriorityQueue.getDispatcherStats does.
     */
    public long totalAdded = 0;   /* # of items added to this queue */
    public int totalQueued = 0;   /* # of items on this queue */
    public int totalActive = 0;   /* # of active threads on this queue */
    public int numthreads = -1;   /* Number of threads working on the queue */

    public void updateStats(long totalAdded, int totalQueued, int totalActive)
    {
        this.totalAdded += totalAdded;
        this.totalQueued += totalQueued;
        this.totalActive += totalActive;
    }
}
