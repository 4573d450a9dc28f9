package com.ibm.webos.api.stats;

/**
 * Stats for a particular job.
 *
 */
public class JobStats extends Stats {

    /** State has not started processing */  
    public final static int StateQueued=1;
    /** State some portion of the related file/s is being read */  
    public final static int StateReading=2;
    /** State waiting for ODG call */  
    public final static int StateODGWait=3;
    /** State in the ODG call */
    public final static int StateODG=4;
    /** State writing any data to the destination file */
    public final static int StateWriting=5;
    /** State in PostTaskProcessing (sending the ack, renaming the file ...) */
    public final static int StatePost=6;    
    /** Collapsed and no further processing should be done */
    public final static int StateCollapsed=7;
    

    /**
     * Convert state to string.
     * @param state int state to convert
     * @return String string representation of state 
     */
    public static String convertState(int state) {
        // Values outside 1..7 give "Invalid". StatePost prints as "Acking".
        switch(state) {
            case StateQueued: return "Queued";
            case StateReading: return "Reading";
            case StateODGWait: return "ODGWait";
            case StateODG: return "ODG";
            case StateWriting: return "Writing";          
            case StatePost: return "Acking";
            case StateCollapsed: return "Collapsed";
        }      
        return "Invalid";
    } 
    
    
    /**
     * Convert qpolicy to string.
     * @param qpolicy int qpolicy to convert
     * @return String string representation of qpolicy 
     */
    public static String convertQpolicy(int qpolicy) {
        // 0, 1 and 2 map to the letters in the qpolicy field doc. Any other value gives "Invalid".
        switch(qpolicy) {
            case 0: return "A";
            case 1: return "P";
            case 2: return "S";
        }      
        return "Invalid";
    }  
    
    
    
    /**
     * Create stats object.
     * @param name String value that is the external id set by the adapter.
     */
    public JobStats(String name) {
        super(name);
        // Replaces the base default "." so toString labels this as "job".
        type="job";
    }

    /** String handler name associated with the queue. */
    public String         handlerName;

    /** External id of the job. */
    public String         externalID;

    /** 
     * State of Stats.  Any postTaskProcessing is included in the state.  Will be one of the state values.
     * @see #StateQueued
     * @see #StateReading
     * @see #StateODGWait
     * @see #StateODG
     * @see #StateWriting
     * @see #StatePost
     * @see #StateCollapsed
     */
    public int                 state=StateQueued;

    /** 
     * Queue policy. One of 'A' (Always), 'P' (Prompt), or 'S' (Strict).
     */
    public int                 qpolicy=0;  // Always is the default policy
        
    /** 
     * If purged is true, of false if not.  When true, action that happens other than the postTaskProcessing will not occur. 
     */
    public boolean             purged=false;

    /* If not null, indicates that this job is collapsed into that id */ 
    public String collapseID=null;

    /* Reserved field for expansion */
    public String expansion1=null; 
    public String expansion2=null; 
    public String expansion3=null; 

    
    public String toString() {
        String collapsed="";
        // A null collapseID prints as nothing after "collapsed=", whereas null externalID or
        // handlerName print as "null". The expansion fields are not printed.
        if(collapseID!=null) collapsed=collapseID;
        // With delim ' ', a new job "j1" prints as "j1 job externalID=null handler=null
        // state=Queued qpolicy=A purged=false collapsed=".
        return super.toString() 
                +delim+"externalID="+externalID
                +delim+"handler="+handlerName
                +delim+"state="+convertState(state)
                +delim+"qpolicy="+convertQpolicy(qpolicy)
                +delim+"purged="+purged
                +delim+"collapsed="+collapsed;
    }
    
    public void stateChanged(int newstate) {
        // No range check is made; an unknown value shows as "Invalid" in toString.
        state=newstate;
    }
    
    public void jobPurged() {
        // This is one-way; nothing here resets purged to false.
        purged=true;
    }
    
  public boolean metaChanged(String key, String value) {
    // Only "collapseID" is matched, ignoring case. Any other key returns false and changes
    // nothing. The key must be non-null.
    if(key.equalsIgnoreCase("collapseID")) {
      collapseID=value;
      return true;
    }
    return false;
  }
  
}
