package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.gaf.util.QueuePoison;

/**
 * Extend QueuePoison to support prioritization of Distribution DistributableContent.
 */
public class SortableQueuePoision extends QueuePoison
implements SortableDistributableContent {

    /**
     * Serializable versioning id.
     */
    private static final long serialVersionUID = 1L;
    
    public long getIncomingContentNumber() {
        return 0;
    }

    /**
     * COMMAND (5) is the highest of the priority constants, so poison is ranked apart from all
     * content.
     */
    public int getPriority() {
        return SortableDistributableContent.COMMAND;
    }
    
}
