package com.ibm.events.bnimble.plugin.distributor;

/**
 * This interface allows a DistributableContent object to use a sortable priority.
 */
public interface SortableDistributableContent {

    /**
     * Priority constant for disk content with limited distribution.
     */
    public static final int LIMITED_DISTRIBUTION_DISK_CONTENT = 1;
    
    /**
     * Priority constant for memory content with limited distribution.
     */
    public static final int LIMITED_DISTRIBUTION_MEMORY_CONTENT = 2;

    /**
     * Priority constant for disk content.
     */
    public static final int DISK_CONTENT = 3;

    /**
     * Priority constant for memory content.
     */
    public static final int MEMORY_CONTENT = 4;

    /**
     * Priority constant for command {@link com.ibm.events.gaf.util.QueuePoison}s.
     */
    public static final int COMMAND = 5;
    
    /**
     * Get distribution number for element.
     *
     * @return distribution number for the DistributableContent element
     */
    public long getIncomingContentNumber();
    
    /**
     * Get distribution priority associated with object.
     *
     * @return distribution priority
     */
    public int getPriority();
    
}
