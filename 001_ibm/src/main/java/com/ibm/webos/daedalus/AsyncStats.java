/*
 * Adds interval counts and millisecond totals for queued and executed work to the base task
 * statistics, and appends them to the base string form, each preceded by delim.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.stats.TaskStats;

/** 
 * Extension of the TaskStats. 
 */
public class AsyncStats extends TaskStats
{
    public long milliQueued = 0;
    public int numQueued = 0;
    public long milliExecuted = 0;
    public int numExecuted = 0;

    public AsyncStats(String name) { super(name); }

    public String toString()
    { 
        return (super.toString()+
            delim+"interval-milli-queued="+milliQueued+
            delim+"interval-num-queued="+numQueued+
            delim+"interval-milli-executed="+milliExecuted+
            delim+"interval-num-executed="+numExecuted);
    }
}
