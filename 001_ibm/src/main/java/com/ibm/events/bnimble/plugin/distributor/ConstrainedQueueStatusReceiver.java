package com.ibm.events.bnimble.plugin.distributor;

/**
 * Provides methods that can be used by an object to notify an interested party of the fact that the number of constrained items in a queue has
 * crossed its defined threshold.
 */
public interface ConstrainedQueueStatusReceiver {

    /**
     * Notified when the maximum number of objects of a type has been reached.
     *
     * @param queue The queue in which the maximum number of objects of a type has been reached.
     * @param mapping Optional mapping information used to identify the affected objects.
     */
    public void constrainedMaxReached(ConstrainedPriorityBlockingQueue queue, Object mapping);

    /**
     * Notified when the number of objects of a type residing in the queue is no longer at the maximum.
     *
     * @param queue The queue in which the maximum number of objects of a type has been crossed under.
     * @param mapping Optional mapping information used to identify the affected objects.
     */
    public void constrainedNotAtMax(ConstrainedPriorityBlockingQueue queue, Object mapping);
}
