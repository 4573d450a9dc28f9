package com.ibm.events.bnimble.plugin.fileinformation;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fixed set of workers sharing one bounded queue. The pool is every worker's fatal-error listener,
 * so a failure in any worker stops further submissions.
 */
public class FileInformationThreadPool implements FileInformationLogMessages, FileInformationFatalErrorListener {
    private static final String THIS_CLASS_NAME = "FileInformationThreadPool";
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.fileinformation.FileInformationThreadPool");

    /* Data Members */
    FileInformationThread FileInformationThreads[]; // Thread pool
    /**
     * Bounded to MAX_QUEUE_ENTRIES, so a fast submitter blocks instead of queueing without limit.
     */
    BlockingQueue                      submissionQueue;

    // Error instance variables
    private boolean fatalErrorOccurred;

    // The thread submitting files.  Should it be blocking waiting to submit
    // to the FileInformationThreadPool, this is used to interrupt that thread on a fatal error in
    // the FileInformationThreadPool.
    private Thread submissionThread;

    // Contstant used to specify the maximum number of entries that can be placed
    // on the queue holding files that need to be process by the thread pool
    private static final int MAX_QUEUE_ENTRIES = 50;
    /**
     * Milliseconds. A blocked submitter rechecks the fatal-error flag at least this often.
     */
    private static final long QUEUE_OFFER_TIMEOUT = 1000;

    /**
     * Zero maxThreads gives no workers: submitted files are never processed, and
     * awaitCompletionAndShutdown returns at once. A negative value throws
     * NegativeArraySizeException.
     */
    public FileInformationThreadPool(int maxThreads, File documentRoot, FileInformationRequest fileInformationRequest) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(THIS_CLASS_NAME, "FileInformationThreadPool", new Object[] { new Integer(maxThreads), documentRoot, fileInformationRequest });
        }

        submissionQueue   = new ArrayBlockingQueue(MAX_QUEUE_ENTRIES);
        FileInformationThreads = new FileInformationThread[maxThreads];
        // Populate FileInformationThreads array with the maximum number of FileInformationThreads.  Constructor
        // starts thread for each FileInformationThread in the pool.
        for (int i=0; i < maxThreads; i++) {
            FileInformationThreads[i] = new FileInformationThread(submissionQueue, fileInformationRequest, documentRoot);
            FileInformationThreads[i].setFatalErrorListener(this);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(THIS_CLASS_NAME, "FileInformationThreadPool");
        }
    }

    // Place a file on the queue for processing by the FileInformationThreads.  If the queue is full,
    // which occurs when the maximum number of MAX_QUEUE_ENTRIES are already on the queue,
    // the submitting thread waits for space.
    protected void submitFileForProcessing(File file) throws FatalFileInformationThreadError {
        try {
            // The submitting thread is recorded only after a timed-out offer. A first-time success
            // returns without recording it.
            synchronized (this) {
                if (fatalErrorOccurred) {
                    throw new FatalFileInformationThreadError();
                }
            }
            while (!submissionQueue.offer(file, QUEUE_OFFER_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Offer will timeout if the queue is full.  Record the submitting thread so a
                // fatal error can interrupt it, and stop if a fatal error has already occurred.
                synchronized (this) {
                    submissionThread = Thread.currentThread();
                    if (fatalErrorOccurred) {
                        throw new FatalFileInformationThreadError();
                    }
                }
            }
        } catch (InterruptedException exception) {
            // Interrupt should never be called on this thread except when there is a Fatal
            // Error
            throw new FatalFileInformationThreadError();
        } finally {
            synchronized (this) {
                submissionThread = null;
                // Done under the same lock as fatalErrorOccurred. Once submissionThread is null,
                // no later interrupt can reach this thread, and any earlier one is cleared here.
                Thread.interrupted();
            }
        }
    }

    /**
     * Called from worker threads. It interrupts the submitter only while that thread is waiting
     * for queue space.
     */
    public synchronized void fatalErrorOccurred() {
        this.fatalErrorOccurred = true;
        if (this.submissionThread != null) {
            this.submissionThread.interrupt();
        }
    }

    // This method will wait until all currently queued items have been processed, and will
    // terminate all threads.
    public void awaitCompletionAndShutdown() {
        CountDownLatch shutdownLatch;
        int numberOfThreads;
        FileInformationThread fileInformationThread;

        // One count per worker. Each worker counts down exactly once, either in shutdown if it has
        // already ended, or when its loop finishes.
        numberOfThreads = FileInformationThreads.length;
        shutdownLatch = new CountDownLatch(numberOfThreads);

        for (int threadNumber=0; threadNumber < numberOfThreads; threadNumber++) {
            fileInformationThread = FileInformationThreads[threadNumber];
            // All workers are signalled before waiting, so they drain the queue together.
            fileInformationThread.shutdown(shutdownLatch);
        }

        try {
            logger.log(Level.FINE, "Submissions for file information are complete for current request.  Waiting for FileInformation threads to complete currently queued tasks.");
            // Waits without a time limit. A worker stopped by an I/O error still counts down.
            shutdownLatch.await();
            logger.log(Level.FINE, "FileInformation thread pool terminated.");
        } catch (InterruptedException exception) {
            // Returns without waiting for the workers, and the interrupt flag is not restored.
            logger.log(Level.SEVERE, "Thead unexpectantly interrupted.");
        }
    }
}
