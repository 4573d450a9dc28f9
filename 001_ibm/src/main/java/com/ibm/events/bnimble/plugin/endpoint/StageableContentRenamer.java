package com.ibm.events.bnimble.plugin.endpoint;

import com.ibm.events.gaf.io.Rename;
import com.ibm.events.gaf.util.QueuePoison;
import com.ibm.events.gaf.util.StringUtils;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class StageableContentRenamer deals with renaming staged content to its destination name in queue order
 */
public class StageableContentRenamer implements EndPointLogMessages {
    
    /**
     * This class name declared as a string for use in trace logging.
     */
    private static final String THIS_CLASS_NAME = "StageableContentRenamer";

    /**
     * Logger for this class.
     */
    static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.endpoint.StageableContentRenamer");

    /**
     * Helper object to perform rename operations.
     */
    private final Rename renameLibrary;

    /**
     * Number of milliseconds to wait on queue for the next object.
     */
    private final long missingObjectTimeout;
    
    /**
     * Count-down latch used to allow for notification of thread death.
     */
    private CountDownLatch shutdownLatch;

    /**
     * Queue of staged content objects to be renamed.
     */
    private final OrderedQueue queue;

    /**
     * Content rename thread status.
     */
    private boolean threadAlive;

    /**
     * Rename thread group.
     */
    private static final ThreadGroup renameThreadGroup =
        new ThreadGroup("Rename Thread Group");
    
    /**
     * Create Stage able content renamer, launching thread for renaming operations.
     * 
     * @param name thread name
     * @param renameLibrary rename library object used by the thread
     * @param queue queue of content objects
     * @param missingObjectTimeout milliseconds to wait on queue before timeout
     */
    public StageableContentRenamer(
        String name,
        Rename renameLibrary,
        OrderedQueue queue,
        long missingObjectTimeout) {
            
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
        
        this.queue = queue;
        this.renameLibrary = renameLibrary;
        this.missingObjectTimeout = missingObjectTimeout;
        RenameThreadExecutor threadExecutor = new RenameThreadExecutor();
        // All renamers share the static thread group.
        Thread renameThread = new Thread(renameThreadGroup, threadExecutor, name);
        renameThread.start();
        threadAlive = true;

        logger.log(
            Level.CONFIG,
            CREATED_NEW_STAGEABLE_CONTENT_THREAD_LOG_MESSAGE,
            name);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
        
    }
    
    /**
     * Block on the queue, removing staged files and renaming each
     * file to its destination name.
     * <p>
     * Processing continues until receipt of a {@link QueuePoison}
     * object indicating the submitting class is shutting down.
     * <p>
     * Staging files are left in staged name if error on rename occurs.
     */
    protected void contentRenameLoop() {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, "contentRenameLoop");
        }
        
        try {
            Object queueObject = null;
            do {
                // A result that is neither content nor QueuePoison, including null, is skipped and
                // the loop takes again.
                queueObject = queue.take(missingObjectTimeout, TimeUnit.MILLISECONDS);
                if (queueObject instanceof StageableContentObject) {
                    StageableContentObject  contentObject =
                        (StageableContentObject)queueObject;
                    rename(contentObject);
                }
            } while(!(queueObject instanceof QueuePoison));
        } catch (InterruptedException exception) {
            // Interruption ends the loop without restoring the interrupt flag. run() still marks
            // the thread dead and counts down the latch.
            logger.log(
                Level.WARNING,
                "Thead unexpectantly interrupted.",
                exception);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "contentRenameLoop");
        }
    }

    /**
     * Rename the staging file of the specified content object to its destination file.
     * Failures are logged.
     *
     *  @param contentObject content to be renamed
     */
    private void rename(StageableContentObject contentObject) {
        
        // Objects are renamed in the order the queue returns them, one at a time on this thread.
        File source = contentObject.getStageLocation();
        // getFile() can throw IllegalArgumentException for a filename outside the document root.
        // It is not caught here, so it ends the rename thread.
        File destination = contentObject.getFile();
        try {
            boolean renameSuccess = renameLibrary.rename(
                source,
                destination);
            // On failure, the staging file keeps its staged name.
            if (renameSuccess) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(
                        Level.FINE,
                        STAGING_OBJECT_SUCCESSFULLY_RENAMED,
                        new Object[] {
                            source,
                            destination,
                            new Long(contentObject.getNumber())
                        }
                    );
                }
            } else {
                logger.log(
                    Level.SEVERE,
                    INEXPLICABLE_RENAME_ERROR,
                    new Object[] {source, destination});
            }
        } catch (IOException exception) {
            logger.log(
                Level.SEVERE,
                RENAME_IO_ERROR_LOG_MESSAGE,
                new Object[] {
                    source,
                    destination,
                    exception.getMessage()});
            // The stack trace is logged only at FINE. The SEVERE entry above carries just the
            // exception message.
            logger.log(
                Level.FINE,
                StringUtils.format(
                    RENAME_IO_ERROR_EXCEPTION_LOG_MESSAGE,
                    source,
                    destination),
                exception);
        }
    }

    /**
     * Terminate thread upon receipt of an upstream shutdown request.
     * It is assumed that insertions of content to the specified queue has ceased.
     * The latch is decremented when the rename thread has exited.
     * 
     * @param shutdownLatch latch to be decrement when shutdown completes
     * @param poison Poison object to be placed on queue
     */
    public synchronized void shutdown(
        CountDownLatch shutdownLatch,
        QueuePoison poison) {
        
        // If the thread has already exited, its finally block will never count down, so this call
        // does. Otherwise the latch is left for run(). Both paths hold the same lock, so the latch
        // is counted down exactly once.
        if (!threadAlive) {
            shutdownLatch.countDown();
        } else {
            this.shutdownLatch = shutdownLatch;
        }
        // The poison is added even when the thread is dead.
        queue.add(poison);
    }

    /**
     * Terminate thread upon receipt of an upstream shutdown request.
     * It is assumed that insertions have ceased.
     * <p>
     * 
     * This is a thin wrapper that places a default QueuePoison on the queue.
     *
     * @param shutdownLatch latch to be decrement when shutdown completes
     */
    public void shutdown(CountDownLatch shutdownLatch) {
        shutdown(shutdownLatch, new QueuePoison());
    }

    /**
     * Class to execute threaded content rename execution.
     */
    class RenameThreadExecutor implements Runnable {
        
        /**
         * Runs the rename loop, then marks the thread as dead and signals the shutdown latch if set.
         */
        public void run() {
            try {
                contentRenameLoop();
            } finally {
                // Uses the same monitor as shutdown(), so threadAlive and shutdownLatch are read
                // and written consistently.
                synchronized (StageableContentRenamer.this) {
                    threadAlive = false;
                    if (shutdownLatch != null) {
                        shutdownLatch.countDown();
                    }
                }
            }
            // Logs the thread name given to the constructor.
            logger.log(
                Level.CONFIG,
                CONTENT_RENAME_THREAD_EXITING_LOG_MESSAGE,
                Thread.currentThread().getName());
        }
    }
    
}
