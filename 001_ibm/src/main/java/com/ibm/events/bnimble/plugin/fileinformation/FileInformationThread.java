package com.ibm.events.bnimble.plugin.fileinformation;

import com.ibm.events.bnimble.common.URLEncoderDecoder;
import com.ibm.events.gaf.io.ChecksumGenerator;
import com.ibm.events.gaf.util.LongToStringBuffer;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker that takes File entries from a shared queue and writes one response line per file to the
 * request's output stream. The constructor starts the thread, so a new instance is already
 * consuming the queue when it returns.
 */
public class FileInformationThread implements FileInformationResponses, FileInformationLogMessages {
    private static final String THIS_CLASS_NAME = "FileInformationThread";
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.fileinformation.FileInformationThread");

    private static final char SPACE = ' ';
    private static final char NEWLINE = '\n';
    private static final String EXCLUDED_MESSAGE = "File excluded from check";
    private static final String READ_ERROR = "Error Reading File";
    private static final String DOES_NOT_EXIST_ERROR = "File Does Not Exist";
    private static final String CHECKSUM_ERROR = "Error Producing Checksum for File";

    // Parameters to Check Call from original FileInformationRequest
    private final boolean dateCheckEnabled;
    private final boolean sizeCheckEnabled;
    private final boolean checksumEnabled;

    private final BlockingQueue queue;
    private final Thread thisThread; // The thread this class runs on
    private final OutputStream outputStream;

    // Buffer used to build line for response.  Reused for efficiency
    private final StringBuffer lineBuffer;

    // Checksum Generator used to calculate checksum values when check turned on
    private final ChecksumGenerator checksumGenerator;

    // Files requested but excluded from the check
    private final Set excluded;
    
    // Thread number given to each thread in sequence.  Used to give each thread
    // a unique name.
    private static final AtomicInteger threadNumber = new AtomicInteger(0);

    private static final ThreadGroup fileInformationThreadGroup = new ThreadGroup("File Information Threads");
    
    // Length of document root in characters.  Used to trim document root
    // off of files when appending to response.
    private int lengthOfDocumentRoot;

    protected final Object shutdownLock = new Object();
    public CountDownLatch shutdownLatch;
    
    // The object that is to be called if an unrecoverable exception occurres on this thread
    private FileInformationFatalErrorListener fatalFileInformationListener = null;
    
    // Locks methods into critical sections restricting them to one at a time, except shutdown
    private ReentrantLock runLock = new ReentrantLock();
    
    /**
     * States only move forward: RUNNING, then SHUTTING_DOWN (set by shutdown), then TERMINATED
     * (set when the loop has ended).
     */
    private static final int RUNNING       = 0;
    private static final int SHUTTING_DOWN = 1;
    private static final int TERMINATED    = 2;
    
    /**
     * Volatile because shutdown changes it from another thread, and the loop must see that change
     * on its next pass.
     */
    private volatile int executionState = RUNNING;

    protected FileInformationThread(BlockingQueue queue, FileInformationRequest fileInformationRequest, File documentRoot) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, "FileInformationThread");
        }

        this.queue = queue;

        this.dateCheckEnabled = fileInformationRequest.isDateCheckEnabled();
        this.sizeCheckEnabled = fileInformationRequest.isSizeCheckEnabled();
        this.checksumEnabled  = fileInformationRequest.isChecksumEnabled();
        this.outputStream = fileInformationRequest.getOutputStream();
        this.excluded     = fileInformationRequest.getExcluded();

        // Every queued file path must start with the document root path. For example, root "/www"
        // (4 characters) and file "/www/a/b.html" give "/a/b.html".
        this.lengthOfDocumentRoot = documentRoot.getPath().length();

        // One checksum generator and one line buffer per thread, reused for
        // every file this thread processes.
        this.checksumGenerator = new ChecksumGenerator();
        this.lineBuffer        = new StringBuffer(1024);

        // The executor decrements this counter when its thread ends, so the number is the count of
        // threads started and not yet ended at this moment.
        int currentThreadNumber = threadNumber.getAndIncrement();
        FileInformationExecutor fileInformationExecutor = new FileInformationExecutor();
        this.thisThread = new Thread(fileInformationThreadGroup, fileInformationExecutor, new StringBuffer("FileInformationThread [").append(currentThreadNumber).append("]").toString());
        // The thread runs before the caller can set a fatal-error listener. An I/O failure before
        // that is only logged.
        this.thisThread.start();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "FileInformationThread");
        }
    }
    
    /**
     * Synchronized together with callFatalFileInformationListener, so the worker thread sees a
     * listener set from another thread.
     */
    public synchronized void setFatalErrorListener(FileInformationFatalErrorListener listener) {
        this.fatalFileInformationListener = listener;
    }

    /**
     * Runs until shutdown drains the queue. An IOException stops this worker and notifies the
     * listener. A RuntimeException is rethrown, and the executor still marks the worker
     * TERMINATED.
     */
    public void fileInformationLoop() {
        // Process files on queue until instructed to stop
        boolean continueRunning = true;
        try {
            do {
                Object queueObject;

                // Attempt to dequeue entry
                try {
                    // In normal operation, wait for process files, in shutdown, drain queue; upon empty queue, stop
                    if (executionState == RUNNING) {
                        // Blocks while idle. Shutdown's interrupt wakes it with
                        // InterruptedException, so the loop can re-read the state.
                        queueObject = this.queue.take();
                    } else if (executionState == SHUTTING_DOWN) {
                        // Returns at once when the queue is empty, so a shutting-down worker exits
                        // instead of waiting for more files.
                        queueObject = this.queue.poll();
                        if (queueObject == null && queue.isEmpty()) {
                            continueRunning = false;
                        }
                    } else {
                        continueRunning = false;
                        queueObject = null;
                    }
                } catch (InterruptedException exception) {
                    // No entry was taken. The loop goes round and re-reads executionState.
                    queueObject = null;
                }

                // if queueObject is not null, then it must be a process file task to be executed
                if (queueObject != null) {
                    // lock the run lock for writing operations so that the thread can safely
                    // be signaled to shutdown while waiting on the queue for writes to complete.
                    ReentrantLock runLock = this.runLock;
                    try {
                        // While this lock is held, interuptIfIdle's tryLock fails, so only a
                        // worker waiting on the queue is ever interrupted.
                        runLock.lock();

                        // Clear an interrupt (if any) so that it is not passed on to the
                        // next command.
                        Thread.interrupted();

                        // The queue must hold only File objects. Anything else throws
                        // ClassCastException and ends this worker.
                        File file = (File) queueObject;
                        String fileResult = processFile(file);

                        // The whole line, newline included, goes out in one write call, using the
                        // platform default charset.
                        outputStream.write(fileResult.getBytes());
                    } finally {
                        runLock.unlock();
                    }

                } // Otherwise, worker was interupted or this process is shutting down
            } while (continueRunning);
        } catch (IOException exception) {
            // This worker takes no more files after a failed write. Whatever is left on the queue
            // stays for the other workers.
            logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception);
            logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.", new Object[]{exception.getMessage(), "Client Response Stream."});
            logger.log(Level.SEVERE, "Error occurred which that made it impossible to finish processing request.  Client will not receive entire response.");
            callFatalFileInformationListener();
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Error occurred which that made it impossible to finish processing request.  Client will not receive entire response.");
            logger.throwing(THIS_CLASS_NAME, "fileInformationLoop", exception);
            // Rethrown so the executor's finally still records termination and counts down the
            // shutdown latch.
            throw exception;
        }
    }
    
    /**
     * Synchronized with setFatalErrorListener, so the listener field is read consistently.
     */
    private synchronized void callFatalFileInformationListener() {
        if (fatalFileInformationListener != null) {
            fatalFileInformationListener.fatalErrorOccurred();
        }
    }

    // Only called from this thread's loop, so the shared line buffer can be reused.
    private String processFile(File file) throws UnsupportedEncodingException {
        // Produce filename for line
        String filePath = file.getPath();
        // Strips the document root, so the response names files relative to it.
        filePath = filePath.substring(lengthOfDocumentRoot);
        // UnsupportedEncodingException is an IOException, so an encoding failure here ends the
        // loop like a failed write.
        String encodedFilename = URLEncoderDecoder.encode(filePath);

        // Build line
        resetLineBuffer();
        // Exclusion is checked first, so excluded files are never touched on disk. Set membership
        // uses File.equals, so the path must be in the same form as the excluded entries.
        if (excluded.contains(file)) {
            lineBuffer.append("EXCLUDED");
            lineBuffer.append(SPACE);
            lineBuffer.append(encodedFilename);
            lineBuffer.append(SPACE);
            lineBuffer.append(EXCLUDED_MESSAGE);
        } else if (file.exists()) {
            if (file.canRead()) {
                lineBuffer.append("OK");
                lineBuffer.append(SPACE);
                lineBuffer.append(encodedFilename);
                if (dateCheckEnabled) {
                    lineBuffer.append(SPACE);
                    // Milliseconds since the epoch. File.lastModified gives 0 when the time cannot
                    // be read.
                    LongToStringBuffer.append(lineBuffer, file.lastModified());
                }
                if (sizeCheckEnabled) {
                    lineBuffer.append(SPACE);
                    LongToStringBuffer.append(lineBuffer, file.length());
                }
                if (checksumEnabled) {
                    lineBuffer.append(SPACE);
                    try {
                        // If the checksum fails, the whole line is replaced by an ERROR line, so
                        // date and size fields already appended are dropped.
                        lineBuffer.append(checksumGenerator.getFileChecksum(file));
                    } catch (IOException exception) {
                        // Clear line
                        resetLineBuffer();
                        // Write current Line
                        lineBuffer.append("ERROR");
                        lineBuffer.append(SPACE);
                        lineBuffer.append(encodedFilename);
                        lineBuffer.append(SPACE);
                        lineBuffer.append(CHECKSUM_ERROR);
                    }
                }
            } else {
                lineBuffer.append("ERROR");
                lineBuffer.append(SPACE);
                lineBuffer.append(encodedFilename);
                lineBuffer.append(SPACE);
                lineBuffer.append(READ_ERROR);
            }
        } else {
            lineBuffer.append("ERROR");
            lineBuffer.append(SPACE);
            lineBuffer.append(encodedFilename);
            lineBuffer.append(SPACE);
            lineBuffer.append(DOES_NOT_EXIST_ERROR);
        }
        // Append line terminator
        lineBuffer.append(NEWLINE);

        // toString returns a new String, so clearing the buffer for the next file does not change
        // the returned line.
        return lineBuffer.toString();
    }

    private void resetLineBuffer() {
        lineBuffer.delete(0, lineBuffer.length());
    }

    /**
     * If the loop has already ended, the executor's finally will not run again, so the latch is
     * counted down here. Otherwise the latch is stored before the state change, so that finally
     * can find it.
     */
    public void shutdown(CountDownLatch shutdownLatch) {
        synchronized (shutdownLock) {
            if (executionState == TERMINATED) {
                shutdownLatch.countDown();
            } else {
                this.shutdownLatch = shutdownLatch;
                executionState = SHUTTING_DOWN;
                // A busy worker is not interrupted; it sees SHUTTING_DOWN after finishing its current
                // file.
                interuptIfIdle();
            }
        }
    }
    
    private void interuptIfIdle() {
        ReentrantLock runLock = this.runLock;
        // Succeeds only when the worker is not processing a file.
        if (runLock.tryLock()) {
            try {
                this.thisThread.interrupt();
            } finally {
                runLock.unlock();
            }
        }
    }

    /**
     * The finally block runs whether the loop returns or throws.
     */
    class FileInformationExecutor implements Runnable {
        public void run() {
            try {
                fileInformationLoop();
            } finally {
                // The loop has ended; mark this thread terminated and signal any waiting shutdown.
                synchronized (shutdownLock) {
                    executionState = TERMINATED;
                    if (shutdownLatch != null) {
                        shutdownLatch.countDown();
                    }
                }
                // Keeps the counter in step with live threads, which is what the next thread's
                // name number comes from.
                threadNumber.decrementAndGet();
            }
        }
    }
}
