package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.TransmittableContentObject;

/**
 * Extends the TransmittableObject to provide assigned priority information associated to the transmittable object. This is done to offer multiple
 * prioritization levels share a common queue.
 */
public class DistributableContentObject extends TransmittableContentObject implements SortableDistributableContent {
    private final long incomingContentNumber;

    /** Priority used in sorting transmittable content for distribution */
    private int priority = 4;

    private static final long serialVersionUID = 1L;

    /**
     * @param incomingContentNumber Sequence number assigned to the incoming content.
     */
    public DistributableContentObject(long incomingContentNumber) {
        this.incomingContentNumber = incomingContentNumber;
    }

    /**
     * Sets the limitedDistribution list for this source-based content, resetting the priority to a value of 2.
     */
    public void setLimitedDistributionList(String limitedDistributionTargets) {
        super.setLimitedDistributionList(limitedDistributionTargets);
        // Set after the super call, so if the super call throws, the priority stays 4.
        this.priority = 2;
    }

    /**
     * The sequence number is defined separately for each content source.
     */
    public long getIncomingContentNumber() {
        return this.incomingContentNumber;
    }

    /**
     * Returns 4 by default for transmittable objects with no limited distribution target set, or returns the value 2 if a limitedDistribution set
     * was specified for this object.
     */
    public int getPriority() {
        return this.priority;
    }
}
