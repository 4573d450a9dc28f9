package com.ibm.webos.api.stats;

/**
 * Task specific stats.
 */
public class TaskStats extends Stats
    {

    /**
     * Status converter.
     */
    public static String convertStatus(int status)
        {
        // Only 0 to 3 are known; any other value gives "unknown".
        if(status==0)
            return "enabled";            
        else if(status==1)
            return "disabled";            
        else if(status==2)
            return "suspended";            
        else if(status==3)
            return "autosuspended";            
        
        return "unknown";             
        }


    /**
     * constructor.
     */
    public TaskStats(String name)
        {
        super(name);
        }

    /** Failed tasks. */
    public int failed=0;

    /** Retried tasks. */
    public int retried=0;

    /** Defered tasks. */
    public int defered=0;

    /** Lifetime total of added tasks. */
    public long totalAdded=0;

    /** Queued tasks. */
    public int totalQueued=0;

    /** Active tasks. */
    public int totalActive=0;

    /** Status, see convertStatus(). */
    public int status=0;

    /** 
     * Total thread count of handler
     * for this task type.
     */
    public int numthreads=-1;

    /**
     * Read only and easy to read.
     */
    public String toString()
        {
        // type is left at ".", so the output starts as "t1 . active=0 ...".
        return super.toString()+delim+getLocal("");
        }

    /**
     * Read only and easy to read.
     */
    public String getLocal(String prefix)
        {
        // The prefix goes before every key but not before delim. getLocal("x.") gives "x.active=0
        // x.queued=0 ...". The default numthreads shows as "threads=-1".
        return prefix+"active="+totalActive
            +delim+prefix+"queued="+totalQueued
            +delim+prefix+"defered="+defered
            +delim+prefix+"lifetime-total="+totalAdded
            +delim+prefix+"lifetime-failed="+failed
            +delim+prefix+"lifetime-retried="+retried
            +delim+prefix+"status="+convertStatus(status)
            +delim+prefix+"threads="+numthreads;
        }
    }
