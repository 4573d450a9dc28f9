package com.ibm.webos.api.stats;

/**
 * Stats for a particular task processing.
 */
public class TaskStats extends Stats {

    /**
     * Convert status to string.
     * 
     * @param status
     * @return String string representation
     */
    public static String convertStatus(int status) {
        // The codes match SelfDispatching ENABLED through AUTOSUSPENDED (0..3); anything else
        // gives "unknown".
        if(status==0) 
            return "enabled";
        if(status==1) 
            return "disabled";
        if(status==2) 
            return "suspended";
        if(status==3) 
            return "autosuspended";
        return "unknown";
    }
    
    /**
     * Create task stats with the given name.
     */
    public TaskStats(String name) {
      super(name);
    }
    
    /**
     * Number of failed tasks.
     */
    public int      failed=0;

    /**
     * Number of tasks waiting to be run again.
     */
    public int      retried=0;

    /**
     * Number of tasks defered until later.
     */
    public int      defered=0;

    /**
     * Total number of tasks added since the stats were reset
     */
    public long     totalAdded=0;

    /**
     * Total number of queued to run.
     */
    public int      totalQueued=0;

    /**
     * Total number of active tasks, currently running in memory.
     */
    public int      totalActive=0;

    /** Use the tracker code to set this value. */
    public int status=0;
    /** Number of threads that are pooled to process the tasks */
    public int numthreads= -1;

    public String toString() {
      // An empty prefix gives plain keys such as "active=0".
      return super.toString()+delim+getLocal("");
    }
    
    public String getLocal(String pre) {
        // The prefix goes before every key so several sets can share one line. For example, pre
        // "h1." gives "h1.active=2 h1.queued=5 ...". numthreads prints as -1 until it is set.
        return pre+"active="+totalActive
          +delim+pre+"queued="+totalQueued
          +delim+pre+"defered="+defered
          +delim+pre+"lifetime-total="+totalAdded
          +delim+pre+"lifetime-failed="+failed
          +delim+pre+"lifetime-retried="+retried
          +delim+pre+"status="+convertStatus(status)
          +delim+pre+"threads="+numthreads;
    }

}
