package com.ibm.webos.api.stats;

/**
 * Job statistics.
 */
public class JobStats extends Stats
    {

    /** Task queued */
    public static final int StateQueued=1;

    /** Task reading */
    public static final int StateReading=2;

    /** Task waiting for ODG */
    public static final int StateODGWait=3;
    
    /** Task with ODG */
    public static final int StateODG=4; 

    /** Task writing */
    public static final int StateWriting=5; 

    /** Task acking */
    public static final int StatePost=6;

    /** Task collapsed */
    public static final int StateCollapsed=7;

    /**
     * State converter in same category
     * as state constants.
     */
    public static String convertState(int state)
        {
        // Any value outside 1 to 7 gives "Invalid" rather than an exception.
        switch(state)
            {
        case StateQueued:
            return "Queued";

        case StateReading:
            return "Reading";

        case StateODGWait:
            return "ODGWait";

        case StateODG:
            return "ODG";

        case StateWriting:
            return "Writing";

        // StatePost is shown as "Acking".
        case StatePost:
            return "Acking";

        case StateCollapsed:
            return "Collapsed";

        default:
            return "Invalid"; 
            }
        }

    /**
     * Queue policy converter.
     */
    public static String convertQpolicy(int qpolicy)
        {
        switch(qpolicy)
            {
        // Only 0, 1 and 2 are valid; any other value gives "Invalid".
        case 0:
            return "A";

        case 1:
            return "P";

        case 2:
            return "S";

        default:
            return "Invalid"; 
            }
        }



    /** constructor */
    public JobStats(String name)
        {
        super(name);
        // Replaces the "." default from Stats, so toString() shows "job".
        type="job";
        }

    /** 
     *  Job state, based on values above. 
     */
    public int state=StateQueued;

    /** 
     *  Job queue policy, see convertQpolicy(). 
     */
    public int qpolicy=0;

    /** 
     *  Job purged. 
     */
    public boolean purged=false;

    /** 
     *  External job ID. 
     */
    public String externalID;

    /** 
     *  Handler for job. 
     */
    public String handlerName;

    /** 
     *  Non-null means collapsed. 
     */
    public String collapseID=null;

    /** 
     *  Expansion field. 
     */
    public String expansion1=null;

    /** 
     *  Expansion field. 
     */
    public String expansion2=null;

    /** 
     *  Expansion field. 
     */
    public String expansion3=null;


    /**
     * Read only and easy to read.
     */
    public String toString()
        {
        // A null collapseID is printed as nothing, so "collapsed=" with no value means not
        // collapsed.
        String cstr="";
        if(collapseID!=null)
            cstr=collapseID;

        // With the default delim this gives e.g. "j1 job externalID=null handler=null state=Queued
        // qpolicy=A purged=false collapsed=".
        return super.toString()
            +delim+"externalID="+externalID
            +delim+"handler="+handlerName
            +delim+"state="+convertState(state)
            +delim+"qpolicy="+convertQpolicy(qpolicy)
            +delim+"purged="+purged
            +delim+"collapsed="+cstr;
        }


    /**
     * Sets the new state.
     */
    public void stateChanged(int newstate)
        {
        // No range check is made; an unknown state is shown as "Invalid".
        state=newstate;
        }

    /**
     * Sets the purged bit.
     */
    public void jobPurged()
        {
        // One-way: no method here sets it back to false.
        purged=true;
        }


    /**
     * Hook for setting the meta data.<br>
     * Only set those things that might
     * change over life.
     */
    public boolean metaChanged(String key, String newvalue)
        {
        //only one key
        if(key.equalsIgnoreCase("collapseID"))
            {
            // The key match ignores case, and key must not be null. A null newvalue marks the job
            // as not collapsed.
            collapseID=newvalue;
            return true;
            }

        //unknown key
        return false;
        }
    }
