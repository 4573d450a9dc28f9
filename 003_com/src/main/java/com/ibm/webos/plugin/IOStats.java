/*
 * Extends TaskStats with per-interval byte and object counters, appended after the parent's text.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;

public class IOStats extends TaskStats{

    public IOStats(String name){
	super(name);
    }

    public long bytes = 0;
    public int objects = 0;

    /**
     * For example, 1024 bytes and 3 objects append "interval-bytes=1024" and "interval-objects=3",
     * each after Stats.delim.
     */
    public String toString(){
	return super.toString()+
	    Stats.delim+
	    "interval-bytes="+bytes+
	    Stats.delim+
	    "interval-objects="+objects;
    }
}
