/*
 * Accepts HTTP PUT uploads and writes each body under a configured document root, gunzipping it
 * when marked compressed and stamping the file's modification time. Content that is not stageable
 * is written straight to its target file and answered OK. Stageable content is written to a
 * staging file beside the target, queued for a per-originator renamer, and answered ACCEPTED.
 * Queues live in queueMap keyed by originator, and their renamers live in contentRenameThreadMap;
 * both are guarded by one read/write lock. A timer task poisons and drops queues that see no
 * insertions, and shutdown poisons the rest and waits for their renamers.
 */
package com.ibm.events.bnimble.plugin.endpoint;

import com.ibm.events.bnimble.common.Directives;
import com.ibm.events.bnimble.common.ExceptionMessages;
import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.QueueAccess;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.plugin.generic.ContentPathPluggable;
import com.ibm.events.gaf.io.LibPathNotSetException;
import com.ibm.events.gaf.io.Rename;
import com.ibm.events.gaf.util.QueuePoison;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;

/**
 * Serves as the HTTP handler for the content path. Statistics counters are updated under this
 * object's monitor, and the nested cleanup task shares the queue bookkeeping.
 */
public class EndPoint extends ContentPathPluggable implements HttpHandler, Responses, Headers, EndPointLogMessages, Directives, ExceptionMessages
{

  protected static final String THIS_CLASS_NAME = "EndPoint";

  protected static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.endpoint.EndPoint");

  private static final String LOG_ID = "EndPoint"; //The identifying string for WebOS logging

  private static final String VERSION = "bNimble EndPoint version 2.0.0.2"; //The version

  /**
   * Default for missingObjectTimeout, in milliseconds. Each new renamer receives the current value
   * when its queue is created.
   */
  private static final int DEFAULT_QUEUE_REMOVAL_TIMEOUT = 2000;

  protected int missingObjectTimeout = DEFAULT_QUEUE_REMOVAL_TIMEOUT;

  /**
   * Set by the Document-Root token. Every StageableContentObject is built against it, and
   * initializePluggable verifies it.
   */
  protected File documentRoot = null;

  protected String deniedFileRegex;

  /**
   * Compiled from deniedFileRegex in initializePluggable. It stays null when no pattern is
   * configured, and then no path is denied.
   */
  protected Pattern deniedFilePattern = null;

  private static final String DENIED_FILE_REGEX_DIRECTIVE = "Denied-File-Pattern";

  private static final String MISSING_OBJECT_QUEUE_TIMEOUT_DIRECTIVE = "Missing-Object-Queue-Timeout";

  private static final String RENAME_LIBRARY_LOCATION_DIRECTIVE = "Rename-Library-Location";

  private static final String QUEUE_IDLE_REMOVAL_TIMEOUT_DIRECTIVE = "Queue-Idle-Removal-Timeout";

  /**
   * 128 * 1024 is 131072 bytes for each copy buffer, with one buffer per request thread.
   */
  private static final int BUFFER_SIZE = 128 * 1024; //Size for the buffer to be allocated for copying content

  /**
   * Five minutes in milliseconds; the cleanup timer runs at half this interval.
   */
  private static final long DEFAULT_IDLE_QUEUE_REMOVAL_TIMEOUT = 300000;

  private long filesReceived = 0;

  private long bytesReceived = 0;

  private long filesCompressed = 0;

  private long deniedFiles = 0;

  /**
   * Maps originator ID to renamer. It is a plain HashMap, so every put, remove and read of it
   * shown here happens while queueMapWriteLock is held.
   */
  final Map contentRenameThreadMap;

  /**
   * Maps originator ID to its OrderedQueue. It is concurrent so the cleanup task can iterate it
   * without the read lock, while lookups and inserts go through the lock pair below.
   */
  final Map queueMap;

  /**
   * Holders of the read lock may offer to an existing queue; creating, poisoning or removing
   * queues needs the write lock.
   */
  final Lock queueMapReadLock;

  final Lock queueMapWriteLock;

  /**
   * A single background thread runs QueueCleanupTimerTask; destroyPluggable cancels it.
   */
  private final Timer cleanupTimer;

  long idleQueueRemovalTimeout = DEFAULT_IDLE_QUEUE_REMOVAL_TIMEOUT;

  private Rename renameLibrary;

  /**
   * getStatsInfo fills this with files received, bytes received, compressed files and denied
   * files, in that order.
   */
  private static final String STATS_STRING = "Received {0,number,integer} files.\n" + "Received {1,number,integer} bytes.\n" + "Compressed {2,number,integer} files.\n" + "Denied Files {3,number,integer} files.";

  private static final String CONFIGURATION_STRING = "Document-Root = {0}\n" + "Missing-Object-Queue-Timeout = {1,number,integer} ms\n" + "Denied-File-Pattern = {2} \n" + "Rename-Library-Location = {3} \n" + "Queue-Idle-Removal-Timeout = {4,number,integer} ms";

  /**
   * Queue key for stageable content that carries no originator ID, so all such uploads share one
   * renamer.
   */
  private static final String DEFAULT_QUEUE_NAME = "Default";

  /**
   * How long shutdown waits, in milliseconds, for all renamers to count down the shutdown latch.
   */
  private static final long RENAME_THREAD_SHUTDOWN_TIMEOUT = 10000;

  /**
   * Once queueMap holds more than this many queues, creating another first tears down all existing
   * queues.
   */
  private static final int MAXIMUM_STAGEABLE_CONTENT_RENAMER_THREADS = 75;

  /**
   * Gives each request thread its own reusable copy buffer, so concurrent uploads never share a
   * buffer and no buffer is allocated per request.
   */
  private static ThreadLocal copyBufferHolder = new ThreadLocal()
  {
    protected synchronized Object initialValue()
    {
      return new byte[BUFFER_SIZE];
    }
  };

  public EndPoint()
  {
    super(VERSION, LOG_ID);
    queueMap = new ConcurrentHashMap();
    contentRenameThreadMap = new HashMap();
    // Both locks share one lock state, so a write-lock holder excludes every read-lock holder and
    // the reverse.
    ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    queueMapReadLock = readWriteLock.readLock();
    queueMapWriteLock = readWriteLock.writeLock();
    cleanupTimer = new Timer();
  }

  /**
   * Stops the cleanup timer first so no removal runs are scheduled during shutdown, then poisons
   * all renamers and waits for them.
   */
  protected void destroyPluggable()
  {
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(THIS_CLASS_NAME, "destroyPluggable");
    }
    cleanupTimer.cancel();
    destroyRenameThreads();
    if (logger.isLoggable(Level.FINER))
    {
      logger.exiting(THIS_CLASS_NAME, "destroyPluggable");
    }
  }

  private void destroyRenameThreads()
  {
    // Held for the whole shutdown so no new queue or renamer can be created while the latch count
    // is fixed.
    queueMapWriteLock.lock();
    try
    {
      int numberOfRenameThreads = contentRenameThreadMap.size();
      if (numberOfRenameThreads > 0)
      {
        logger.log(Level.FINE, "Endpoing shutdown requested.  Terminating Stagable content rename threads.");
        // One count per renamer. Each renamer is handed the latch with its poison, and await
        // returns true only after all of them count down.
        CountDownLatch shutdownLatch = new CountDownLatch(numberOfRenameThreads);
        for (Iterator contentRenameThreadIterator = contentRenameThreadMap.values().iterator(); contentRenameThreadIterator.hasNext();)
        {
          StageableContentRenamer renamer = (StageableContentRenamer) contentRenameThreadIterator.next();
          renamer.shutdown(shutdownLatch, new EndPointQueuePoison());
        }
        try
        {
          logger.log(Level.FINE, "Waiting {0,number,integer} milliseconds for rename thread(s) shutdown.", new Long(RENAME_THREAD_SHUTDOWN_TIMEOUT));
          // Waits at most 10000 ms. It returns false if some renamer has not counted down by then,
          // and shutdown proceeds either way.
          boolean shutdownGracefully = shutdownLatch.await(RENAME_THREAD_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
          if (shutdownGracefully)
          {
            logger.log(Level.FINE, "Rename threads gracefully self terminated.");
          }
          else
          {
            logger.log(Level.SEVERE, "Rename threads did not self terminate in {0,number,integer} milliseconds.  JVM will exit manually.  Content may not be renamed.", new Long(RENAME_THREAD_SHUTDOWN_TIMEOUT));
          }
        }
        catch (InterruptedException exception)
        {
          logger.log(Level.WARNING, "Thead unexpectantly interrupted.");
        }
      }
    }
    finally
    {
      queueMapWriteLock.unlock();
    }
  }

  /**
   * Must run after the configuration tokens are applied, because it reads documentRoot,
   * deniedFileRegex and idleQueueRemovalTimeout. Each failure it catches is turned into a
   * PluggableException.
   */
  public void initializePluggable(PluggableConfig config) throws PluggableException
  {
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(THIS_CLASS_NAME, "initializePluggable");
    }
    verifyDocumentRoot(documentRoot);
    if (deniedFileRegex != null)
    {
      try
      {
        // A bad regex aborts initialization instead of letting the endpoint run without the
        // configured deny rule.
        deniedFilePattern = Pattern.compile(deniedFileRegex);
      }
      catch (PatternSyntaxException exception)
      {
        logger.log(Level.SEVERE, "Error occurred while compiling regular expression: {0}.", deniedFileRegex);
        logger.log(Level.FINE, "Error occurred while compiling regular expression.", exception);
        PluggableException pluggableException = new PluggableException(config, StringUtils.format("Pattern {0} specified by {1} cannot be compiled because of {2}.", deniedFileRegex, DENIED_FILE_REGEX_DIRECTIVE, exception.getMessage()));
        logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
        throw pluggableException;
      }
    }
    QueueCleanupTimerTask queueCleanupTimerTask = new QueueCleanupTimerTask(this);
    // The first run and the period are both half the idle timeout, so the default 300000 ms gives
    // a check every 150000 ms. Values below 2 give a period of zero or less, which Timer.schedule
    // rejects with IllegalArgumentException.
    cleanupTimer.schedule(queueCleanupTimerTask, idleQueueRemovalTimeout / 2, idleQueueRemovalTimeout / 2);
    try
    {
      // Loaded last. Both a LibPathNotSetException and an UnsatisfiedLinkError are mapped to a
      // PluggableException that names the cause.
      renameLibrary = Rename.getRename();
    }
    catch (LibPathNotSetException exception)
    {
      PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", RENAME_LIBRARY_LOCATION_DIRECTIVE));
      logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
      throw pluggableException;
    }
    catch (UnsatisfiedLinkError error)
    {
      logger.log(Level.SEVERE, "Unable to load required native library: {0}.", error.getMessage());
      PluggableException pluggableException = new PluggableException(config, StringUtils.format("Error loading required native library: {0}", error.getMessage()));
      logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
      throw pluggableException;
    }
  }

  /**
   * Registers one setter per directive. Each setter stores its value and returns true, so no value
   * is rejected here; checks happen later in initializePluggable.
   */
  protected void setConfigurationTokens(Map tokens)
  {
    tokens.put("Document-Root", new StringTokenData()
    {
      protected boolean setValue(String value)
      {
        documentRoot = new File(value);
        return true;
      }
    });
    tokens.put(MISSING_OBJECT_QUEUE_TIMEOUT_DIRECTIVE, new IntTokenData()
    {
      protected boolean setValue(int value)
      {
        missingObjectTimeout = value;
        return true;
      }
    });
    tokens.put(QUEUE_IDLE_REMOVAL_TIMEOUT_DIRECTIVE, new IntTokenData()
    {
      protected boolean setValue(int value)
      {
        // The int token widens into the long field. It only affects the timer scheduled in
        // initializePluggable, so a later change does not reschedule a running timer.
        idleQueueRemovalTimeout = value;
        return true;
      }
    });
    tokens.put(DENIED_FILE_REGEX_DIRECTIVE, new StringTokenData()
    {
      protected boolean setValue(String value)
      {
        deniedFileRegex = value;
        return true;
      }
    });
    tokens.put(RENAME_LIBRARY_LOCATION_DIRECTIVE, new StringTokenData()
    {
      protected boolean setValue(String value)
      {
        // Kept as a system property rather than a field, and getConfigInfo reads it back from
        // there for display.
        System.setProperty("gaf.rename.lib", value);
        return true;
      }
    });
  }

  /**
   * Handles one upload in this order: deny check, metadata derivation, choice of target or staging
   * file, body copy, time stamp, counting, then queuing of stageable content. Denied paths get
   * FORBIDDEN, and any failure to pick, open or fill the file gets
   * SERVER_ERROR_LOCAL_FILE_CREATION.
   */
  public void doPut(HttpDaemonRequest request, HttpDaemonResponse response)
  {
    boolean denied = isDenied(request.getPathInfo());
    if (!denied)
    {
      StageableContentObject contentObject = new StageableContentObject(documentRoot);
      // When derivation fails, doPut sets no response itself and writes nothing.
      boolean derived = deriveContentObjectFromRequest(request, response, contentObject);
      if (derived)
      {
        try
        {
          boolean stageable = contentObject.isStageableContent();
          // Null means the parent directory could not be created.
          File writeLocation = getWriteLocation(stageable, contentObject);
          if (writeLocation != null)
          {
            FileOutputStream fileOutputStream = getContentFileOutputStream(stageable, writeLocation);
            boolean written = writeContent(contentObject, fileOutputStream, request, response);
            if (written)
            {
              // Stamping and counting happen only after a complete write; for stageable content
              // this stamps the staging file before it is queued.
              setLastModified(writeLocation, contentObject);
              updateStats(request, contentObject);
              if (stageable)
              {
                // The object is queued only once its staging file has been fully written, closed
                // and stamped.
                enqueueRenameOperation(contentObject);
                if (logger.isLoggable(Level.FINE))
                {
                  logAccepted(request, contentObject, writeLocation);
                }
                setResponse(response, ACCEPTED);
              }
              else
              {
                if (logger.isLoggable(Level.FINE))
                {
                  logWritten(request, contentObject);
                }
                setResponse(response, OK);
              }
            }
            else
            {
              // Only a staging file is deleted on failure; for non-stageable content the target
              // path is left as the copy left it.
              if (stageable && writeLocation.exists() && !writeLocation.delete())
              {
                logger.log(Level.WARNING, "Unable to delete (clean up) temporary file \"{0}\".", writeLocation);
              }
              setResponse(response, SERVER_ERROR_LOCAL_FILE_CREATION);
            }
          }
          else
          {
            setResponse(response, SERVER_ERROR_LOCAL_FILE_CREATION);
          }
        }
        catch (IOException exception)
        {
          logger.log(Level.SEVERE, "Error creating staging file: \"{0}\".", exception.getMessage());
          logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception);
          setResponse(response, SERVER_ERROR_LOCAL_FILE_CREATION);
        }
      }
    }
    else
    {
      // Synchronized on this to match updateStats, which guards the other counters with the same
      // monitor.
      synchronized (this) { deniedFiles++; }
      setResponse(response, FORBIDDEN, request.getPathInfo());
    }
  }

  /**
   * Routes staged content to its originator's queue, creating the queue and its renamer on first
   * use. A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is dropped before
   * the write lock is taken. The map is then checked again, because another thread may have
   * created the queue in between.
   */
  private void enqueueRenameOperation(StageableContentObject contentObject)
  {
    String originatorID = contentObject.getOriginatorID();
    if (originatorID == null)
    {
      originatorID = DEFAULT_QUEUE_NAME;
    }
    queueMapReadLock.lock();
    try
    {
      OrderedQueue queue = (OrderedQueue) queueMap.get(originatorID);
      if (queue == null)
      {
        queueMapReadLock.unlock();
        queueMapWriteLock.lock();
        try
        {
          queue = (OrderedQueue) queueMap.get(originatorID);
          if (queue == null)
          {
            // Runs under the write lock, so the capacity sweep and the new entry cannot interleave
            // with other enqueuers or with cleanup removals.
            ensureThreadCapacity(queueMap);
            queue = new OrderedQueue();
            StageableContentRenamer renamer = new StageableContentRenamer(originatorID, renameLibrary, queue, missingObjectTimeout);
            contentRenameThreadMap.put(originatorID, renamer);
            queueMap.put(originatorID, queue);
          }
        }
        finally
        {
          // Taking the read lock before releasing the write lock is a downgrade. It keeps the
          // queue from being poisoned and removed before the offer below, and it balances the
          // unlock in the outer finally.
          queueMapReadLock.lock();
          queueMapWriteLock.unlock();
        }
      }
      queue.offer(contentObject);
      logger.log(Level.FINE, "Staging object \"{0}\" placed on rename operation queue for originiator \"{1}\".", new Object[] { contentObject.getStageLocation(), originatorID });
    }
    finally
    {
      queueMapReadLock.unlock();
    }
  }

  /**
   * For example, with 76 queues the size exceeds 75, so each queue is offered poison and leaves
   * the map when the offer succeeds; queues that refuse it stay. Callers must hold the write lock,
   * since removeQueue edits contentRenameThreadMap.
   */
  private void ensureThreadCapacity(Map queueMap)
  {
    if (queueMap.size() > MAXIMUM_STAGEABLE_CONTENT_RENAMER_THREADS)
    {
      logger.log(Level.WARNING, "Maximum content renamer thread capacity ({0,number,integer}) reached.  Removing all content renamer threads.", new Integer(MAXIMUM_STAGEABLE_CONTENT_RENAMER_THREADS));
      for (Iterator entryIterator = queueMap.entrySet().iterator(); entryIterator.hasNext();)
      {
        Map.Entry mapEntry = (Map.Entry) entryIterator.next();
        String originatorID = (String) mapEntry.getKey();
        Queue queue = (Queue) mapEntry.getValue();
        logger.log(Level.FINE, "Removing queue due to capacity contraints for originator \"{0}\".", originatorID);
        boolean removed = removeQueue(queue, originatorID);
        if (removed)
        {
          entryIterator.remove();
        }
      }
    }
  }

  /**
   * Returns true when the directory exists or was created. A null parent yields false, so the
   * caller gets no write location.
   */
  private boolean ensureParent(File parentDirectory)
  {
    boolean parentExists;
    if (parentDirectory != null)
    {
      if (parentDirectory.exists())
      {
        parentExists = true;
      }
      else
      {
        boolean created = parentDirectory.mkdirs();
        if (!created)
        {
          // mkdirs also returns false when another request has just created the directory, so
          // existence is checked again before treating the call as a failure.
          created = parentDirectory.exists();
        }
        if (created)
        {
          parentExists = true;
          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, "Created directory \"{0}\".", parentDirectory);
          }
        }
        else
        {
          parentExists = false;
          if (logger.isLoggable(Level.SEVERE))
          {
            logger.log(Level.SEVERE, "Unable to create directory \"{0}\".", parentDirectory);
          }
        }
      }
    }
    else
    {
      parentExists = false;
    }
    return parentExists;
  }

  private void logWritten(HttpDaemonRequest request, StageableContentObject contentObject)
  {
    logger.log(Level.FINE, "Content Object Written:\n" + "\tFilename: {0}\n" + "\tContent Length: {1}\n" + "\tContent ID: {2}\n" + "\tOriginator ID: {3}\n" + "\tSite: {4}\n" + "\tSequence Number: {5}\n" + "\tCompressed: {6}\n" + "\tModified Time: {7}", new Object[] { contentObject.getFile(), new Integer(request.getContentLength()), contentObject.getContentID(), contentObject.getOriginatorID(), contentObject.getSite(), contentObject.getSequenceNumberString(), new Boolean(contentObject.isCompressed()), contentObject.getModifiedTimeString() });
  }

  private void logAccepted(HttpDaemonRequest request, StageableContentObject contentObject, File stagingLocation)
  {
    logger.log(Level.FINE, "Content Object Staged:\n" + "\tFilename: {0}\n" + "\tStaging Filename: {1}\n" + "\tContent Length: {2} bytes\n" + "\tContent ID: {3}\n" + "\tOriginator ID: {4}\n" + "\tSite: {5}\n" + "\tSequence Number: {6}\n" + "\tCompressed: {7}\n" + "\tModified Time: {8}", new Object[] { contentObject.getFile(), stagingLocation, new Integer(request.getContentLength()), contentObject.getContentID(), contentObject.getOriginatorID(), contentObject.getSite(), contentObject.getSequenceNumberString(), new Boolean(contentObject.isCompressed()), contentObject.getModifiedTimeString() });
  }

  /**
   * bytesReceived adds the request's Content-Length, so for gzip uploads it counts compressed
   * bytes rather than the bytes written to disk.
   */
  private synchronized void updateStats(HttpDaemonRequest request, StageableContentObject contentObject)
  {
    filesReceived++;
    bytesReceived += request.getContentLength();
    if (contentObject.isCompressed())
    {
      filesCompressed++;
    }
  }

  /**
   * matches() requires the entire path to match, so the pattern .*\.tmp denies /a/b.tmp but not
   * /a/b.tmp/c.
   */
  private boolean isDenied(String pathInfo)
  {
    boolean denied = false;
    if (deniedFilePattern != null)
    {
      denied = deniedFilePattern.matcher(pathInfo).matches();
    }
    return denied;
  }

  /**
   * Parses the modified-time string as milliseconds since the epoch. A non-numeric value leaves
   * the file's time unchanged, and the result of setLastModified is not checked.
   */
  private void setLastModified(File writeLocation, StageableContentObject contentObject)
  {
    String modificationTimeString = contentObject.getModifiedTimeString();
    if (modificationTimeString != null)
    {
      try
      {
        long modificationTime = Long.parseLong(modificationTimeString);
        writeLocation.setLastModified(modificationTime);
      }
      catch (NumberFormatException exception)
      {
        //Ignore, the file keeps its current modification time.
      }
    }
  }

  /**
   * Returns the target file itself for non-stageable content, or a staging file from
   * createAndGetStageLocation in the same parent directory for stageable content. Null signals
   * that the parent directory is missing and could not be created.
   */
  private final File getWriteLocation(boolean stageable, StageableContentObject contentObject) throws IOException
  {
    File contentLocation = contentObject.getFile();
    File parentDirectory = contentLocation.getParentFile();
    boolean parentDirectoryExists = ensureParent(parentDirectory);
    if (parentDirectoryExists)
    {
      if (stageable)
      {
        contentLocation = contentObject.createAndGetStageLocation(parentDirectory);
      }
    }
    else
    {
      contentLocation = null;
    }
    return contentLocation;
  }

  /**
   * If the stream cannot be opened, a staging file already at that path is deleted before the
   * exception is rethrown. A target file is never deleted here.
   */
  private final FileOutputStream getContentFileOutputStream(boolean stageable, File contentLocation) throws IOException
  {
    try
    {
      FileOutputStream fileOutputStream = new FileOutputStream(contentLocation);
      return fileOutputStream;
    }
    catch (IOException exception)
    {
      if (stageable && contentLocation.exists())
      {
        boolean deleted = contentLocation.delete();
        if (!deleted)
        {
          logger.log(Level.WARNING, "Unable to delete (clean up) temporary file \"{0}\".", contentLocation);
        }
      }
      logger.throwing(THIS_CLASS_NAME, "getContentFileOutputStream", exception);
      throw exception;
    }
  }

  /**
   * Copies the request body into the file through the thread's buffer, gunzipping when the object
   * is marked compressed. Both streams are closed in finally, and a failure while closing either
   * one makes the result false and sets an error response, even after a full copy.
   */
  private boolean writeContent(StageableContentObject contentObject, FileOutputStream outputStream, HttpDaemonRequest request, HttpDaemonResponse response)
  {
    boolean succesfullyWritten = false;
    InputStream contentInputStream = request.getInputStream();
    try
    {
      if (contentObject.isCompressed())
      {
        contentInputStream = new GZIPInputStream(contentInputStream);
      }
      int bytesRead;
      byte[] copyBuffer = (byte[]) copyBufferHolder.get();
      // read returns -1 at end of stream and, for a non-empty buffer, otherwise blocks until at
      // least one byte arrives. The loop therefore ends only at end of input or on an exception.
      while ((bytesRead = contentInputStream.read(copyBuffer)) > 0)
      {
        outputStream.write(copyBuffer, 0, bytesRead);
      }
      succesfullyWritten = true;
    }
    catch (IOException exception)
    {
      succesfullyWritten = false;
      logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.", new Object[] { exception.getMessage(), "Socket to File stream copy operation(s)" });
      logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception);
      setResponse(response, SERVER_ERROR_LOCAL_FILE_CREATION);
    }
    finally
    {
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (IOException exception)
        {
          logger.log(Level.SEVERE, "Error occurred while closing stream: {0}.", "Content Output Stream for: " + contentObject.getFilename());
          logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception);
          succesfullyWritten = false;
          setResponse(response, SERVER_ERROR_LOCAL_FILE_CREATION);
        }
      }
      if (contentInputStream != null)
      {
        try
        {
          contentInputStream.close();
        }
        catch (IOException exception)
        {
          logger.log(Level.SEVERE, "Error occurred while closing stream: {0}.", "Content Input Stream for: " + contentObject.getFilename());
          logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception);
          succesfullyWritten = false;
          setResponse(response, SERVER_ERROR_READING_CONTENT);
        }
      }
    }
    return succesfullyWritten;
  }

  protected String getStatsInfo()
  {
    String statsInformation = StringUtils.format(STATS_STRING, new Object[] { new Long(filesReceived), new Long(bytesReceived), new Long(filesCompressed), new Long(deniedFiles) });
    return statsInformation;
  }

  protected String getNameAndVersion()
  {
    return VERSION;
  }

  protected String getConfigInfo()
  {
    if (logger.isLoggable(Level.FINER))
    {
      logger.entering(THIS_CLASS_NAME, "getConfigInfo");
    }
    // The rename library location is read from the system property set by its token, so it shows
    // null when that directive was never given.
    String configurationInformation = StringUtils.format(CONFIGURATION_STRING, new Object[] { documentRoot, new Integer(missingObjectTimeout), deniedFileRegex, System.getProperty("gaf.rename.lib"), new Long(idleQueueRemovalTimeout) });
    if (logger.isLoggable(Level.FINER))
    {
      logger.exiting(THIS_CLASS_NAME, "getConfigInfo", configurationInformation);
    }
    return configurationInformation;
  }

  /**
   * Holds the read lock while iterating so no queue is removed mid-report. It writes one line per
   * originator, for example "Default: 3" when three objects wait on the default queue.
   */
  protected String getQueueInfo()
  {
    String QUEUE_INFO_HEADER = "Queue Sizes\n";
    String QUEUE_INFO_LINE = "{0}: {1,number,integer}\n";
    StringBuffer queueBuffer = new StringBuffer();
    queueBuffer.append(QUEUE_INFO_HEADER);
    queueMapReadLock.lock();
    try
    {
      for (Iterator queueIterator = queueMap.entrySet().iterator(); queueIterator.hasNext();)
      {
        Map.Entry queueMapEntry = (Map.Entry) queueIterator.next();
        OrderedQueue queue = (OrderedQueue) queueMapEntry.getValue();
        String queueName = (String) queueMapEntry.getKey();
        String queueLine = StringUtils.format(QUEUE_INFO_LINE, queueName, new Integer(queue.size()));
        queueBuffer.append(queueLine);
      }
    }
    finally
    {
      queueMapReadLock.unlock();
    }
    return queueBuffer.toString();
  }

  /**
   * Poisons a queue so its renamer can stop, and drops the renamer from contentRenameThreadMap
   * only when the poison was accepted; a refused offer returns false. The caller removes the
   * queueMap entry through its iterator, and both callers hold the write lock.
   */
  private boolean removeQueue(Queue queue, String originatorID)
  {
    boolean poisonOnQueue = false;
    poisonOnQueue = queue.offer(new EndPointQueuePoison());
    if (poisonOnQueue)
    {
      logger.log(Level.FINE, "Poison placed on queue for originator \"{0}\".", originatorID);
      contentRenameThreadMap.remove(originatorID);
    }
    else
    {
      logger.log(Level.WARNING, "Queue Full.  Unable to place poison on queue for originator \"{0}\".", originatorID);
    }
    return poisonOnQueue;
  }

  /**
   * Removes queues that report no recent insertion. It iterates the concurrent map without the
   * read lock and takes the write lock only around each removal.
   */
  static class QueueCleanupTimerTask extends TimerTask
  {

    final EndPoint endPoint;

    QueueCleanupTimerTask(EndPoint endPoint)
    {
      this.endPoint = endPoint;
    }

    public void run()
    {
      try
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.entering("QueueCleanupTimerTask", "run");
        }
        for (Iterator entryIterator = endPoint.queueMap.entrySet().iterator(); entryIterator.hasNext();)
        {
          Map.Entry mapEntry = (Map.Entry) entryIterator.next();
          QueueAccess queueAccess = (QueueAccess) mapEntry.getValue();
          // Called once per queue on each run, and a false result marks the queue for removal in
          // this pass.
          boolean usedRecently = queueAccess.getAndResetInsertion();
          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, "Checking to see if Queue for originiator \"{0}\" has timed-out: {1}.", new Object[] { mapEntry.getKey(), Boolean.valueOf(!usedRecently) });
          }
          if (!usedRecently)
          {
            endPoint.queueMapWriteLock.lock();
            try
            {
              String originatorID = (String) mapEntry.getKey();
              logger.log(Level.CONFIG, "Queue for originiator \"{0}\" has timed-out and is being removed.", originatorID);
              boolean removed = endPoint.removeQueue((Queue) queueAccess, originatorID);
              if (removed)
              {
                entryIterator.remove();
              }
            }
            finally
            {
              endPoint.queueMapWriteLock.unlock();
            }
          }
        }
        if (logger.isLoggable(Level.FINE))
        {
          logger.exiting("QueueCleanupTimerTask", "run");
        }
      }
      catch (Throwable throwable)
      {
        logger.log(Level.SEVERE, "Exception thrown in cleanup thread.", throwable);
      }
    }

  }

  /**
   * Sentinel offered to a queue to stop its renamer. Its number is Long.MAX_VALUE, which no other
   * long exceeds.
   */
  class EndPointQueuePoison extends QueuePoison implements NumberedElement
  {

    private static final long serialVersionUID = 1L;

    public long getNumber()
    {
      return Long.MAX_VALUE;
    }

  }

}
