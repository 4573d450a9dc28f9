package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.event.TransmissionThreadStatusChangeEvent;
import com.ibm.events.bnimble.common.event.TransmissionThreadStatusChangeListener;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;

import java.io.File;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to handle content destined for the specified target url
 * using a set of distribution threads.
 */
public class Target implements TransmissionThreadStatusChangeListener {
    
    /**
     * This class name declared as a string for use in trace logging.
     */
    private static final String THIS_CLASS_NAME = "Target";

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.distributor.Target");

    /**
     * Indication of availability of associated host.
     * If false, interaction with the host should not be supported.
     */
    private volatile boolean isResponding = true;

    /**
     * Sized once from threadsPerTarget and never resized. Every thread reads the same queue.
     */
    private final DistributionThread[] distributionThreads;

    /**
     * Builds threadsPerTarget threads for one URL and registers this object as the status listener
     * of each. With zero, the array is empty. A negative count throws NegativeArraySizeException.
     */
    public Target(
        URL target,
        int threadsPerTarget,
        ConstrainedPriorityBlockingQueue queue,
        File diskQueueDirectory) throws UnknownHostException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
        
        distributionThreads = new DistributionThread[threadsPerTarget];
        int threadCounter = 0;
        DistributionThread distributionThread;
        while (threadCounter < threadsPerTarget) {
            distributionThread = new DistributionThread(
                target,
                queue,
                diskQueueDirectory);
            distributionThreads[threadCounter] = distributionThread;
            // Without this registration, this object's isResponding flag would never be updated
            // from that thread's status changes.
            distributionThread.registerStatusChangeListener(this);
            threadCounter++;
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
    }

    public void shutdown(CountDownLatch shutdownLatch) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, "shutdown");
        }
        DistributionThread thread;
        int counter = 0;
        while (counter < distributionThreads.length) {
            thread = distributionThreads[counter];
            // Each thread gets its own poison object, so N threads put N poisons on the shared
            // queue.
            thread.shutdown(shutdownLatch, new SortableQueuePoision());
            counter++;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "shutdown");
        }
    }

    /**
     * Returns indication of availability of associated host.
     * If false, interaction with the host should not be supported.
     * @return boolean indicating if endpoint is responding to requests
     */
    public boolean isResponding() {
        return isResponding;
    }

    /**
     * Sets status flag for associated endpoint back to responding status.
     * This method is synchronized to ensure the associated host does not
     * become responding when a peer thread has not seen any response
     * during this pass on the queue of objects.
     * @param event the notification event
     */
    public synchronized void hostResponding(
        TransmissionThreadStatusChangeEvent event) {
        isResponding = true;
    }

    /**
     * Recomputes the responding flag for the associated endpoint:
     * the host stays responding only while at least one of its
     * distribution threads still reports it as responding.
     * @param event the notification event
     */
    public void hostUnresponsive(
        TransmissionThreadStatusChangeEvent event) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, "hostUnresponsive");
        }
        // Locks the same monitor as hostResponding, so a recompute and a reset to true cannot
        // interleave.
        synchronized (this) {
            boolean responding = false;
            int ctr = 0;
            DistributionThread distributionThread;
            // The scan stops at the first thread still responding. With no threads, the flag
            // becomes false.
            while (ctr < distributionThreads.length && !responding) {
                distributionThread = distributionThreads[ctr];
                responding = distributionThread.isResponding();
                ctr++;
            }
            isResponding = responding;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "hostUnresponsive");
        }
    }

}
