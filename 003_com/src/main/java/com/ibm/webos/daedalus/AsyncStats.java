/*
 * Adds interval counters for queued and executed async tasks to the base TaskStats text, as extra
 * name=value fields.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;

public class AsyncStats extends TaskStats{
    public long milliQueued = 0;
    public int numQueued = 0;
    public long milliExecuted = 0;
    public int numExecuted = 0;

    public AsyncStats(String id){
	super(id);
    }

    public String toString(){
	// Each field follows the base string in a fixed order, joined by Stats.delim.
	return super.toString() + Stats.delim + "interval-milli-queued=" + milliQueued + Stats.delim +"interval-num-queued=" + numQueued + Stats.delim + "interval-milli-executed=" + milliExecuted + Stats.delim + "interval-num-executed=" + numExecuted;
    }
}
