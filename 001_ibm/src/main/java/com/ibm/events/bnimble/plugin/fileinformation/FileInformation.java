package com.ibm.events.bnimble.plugin.fileinformation;

import com.ibm.events.bnimble.common.Directives;
import com.ibm.events.bnimble.common.ExceptionMessages;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.plugin.generic.GenericPluggable;
import com.ibm.events.gaf.io.LibPathNotSetException;
import com.ibm.events.gaf.io.LinkCheck;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the bNimble HTTP response handler for fileInformation.  It contains the
 * logic to process client requests.
 */
public class FileInformation extends GenericPluggable implements HttpHandler, FileInformationLogMessages, ExceptionMessages,
                                                                 Responses, Directives, FileInformationHeaders, FileInformationCommands
{
    /**
     * Directive name for the number of file information threads to used during request processing.
     */
    private static final String FILE_INFORMATION_PROCESSING_THREADS_DIRECTIVE = "File-Information-Processing-Threads";

    /**
     * This classes name.
     */
    private static final String THIS_CLASS_NAME = "FileInformation";

    /**
     * Class Logger.
     */
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.fileinformation.FileInformation");

    /**
     * Version String for this plugin.
     */
    private static final String VERSION = "bNimble " + THIS_CLASS_NAME + " plugin 2.0.0.2";

    /**
     * Fully formatted configuration string.
     */
    private static final String CONFIGURATION_STRING = "Document-Root = {0}\n" +
                                                       FILE_INFORMATION_PROCESSING_THREADS_DIRECTIVE + " = {1,number,integer} ";

    /**
     * Fully formatted stats string.
     */
    private static final String STATS_STRING = "Received {0,number,integer} GET requests.\n" + "Received {1,number,integer} Post requests.";

    /**
     * The content type to respond with.
     */
    private static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain";

    /**
     * The default number of file information threads to be used in processing a request.
     */
    private static final int DEFAULT_NUM_FILE_INFORMATION_THREADS = 5;

    /**
     * The identification String that will be associated with this plugins Log Records
     */
    private static final String LOG_ID = THIS_CLASS_NAME;

    /**
     * The root directory for this file information plugin.
     */
    File documentRoot = null;

    /**
     * The number of file information threads to be used to process a single request.
     */
    int numFileInformationThreads = DEFAULT_NUM_FILE_INFORMATION_THREADS;

    /**
     * Simple Comparator that compare files based on their absolute path. (A-Z)
     */
    private final Comparator fileComparator;

    /**
     * Maximum amount of time (in ms) to wait for threads to shutdown.
     */
    private static final long SHUTDOWN_TIMEOUT = 15000;

    /**
     * The number of get requests that have been received.
     */
    private long getsReceived = 0;

    /**
     * The number of post requests that have been received.
     */
    private long postsReceived = 0;

    /**
     * <code>LinkCheck</code> object used to determine symlink information for a given file.
     */
    private LinkCheck linkCheck;

    /**
     * Mutex to ensure a request is not being processed when a shutdown is requested.
     */
    private final Semaphore requestInProgressMutex;

    /**
     * Constructor.  Initializes plugin specific fields.
     */
    public FileInformation()
    {
        // The version string and log id passed here are fixed per class, not per instance.
        super(VERSION, LOG_ID);
        if (logger.isLoggable(Level.FINER)) { logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME); }

        // This single permit gates requests. doPost takes it without waiting, so only one request
        // runs at a time. destroyPluggable takes it and never releases it, so every post after
        // shutdown is refused.
        this.requestInProgressMutex = new Semaphore(1);

        // Sorting by absolute path gives each directory a stable walk order. String.compareTo is
        // case-sensitive, so "/r/B" sorts before "/r/a".
        this.fileComparator = new Comparator()
        {
            public int compare(Object object1, Object object2)
            {
                File file1 = (File)object1;
                File file2 = (File)object2;
                return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        };

        if (logger.isLoggable(Level.FINER)) { logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME); }
    }

    /**
     * @see GenericPluggable#initializePluggable(PluggableConfig)
     */
    public void initializePluggable(PluggableConfig config) throws PluggableException
    {
        // The document root is verified before the native library is loaded, so a bad root is
        // reported first.
        verifyDocumentRoot(this.documentRoot, true, false);
        try
        {
            // LinkCheck depends on a native library whose path the Native-Symlink-Library
            // directive stores in the gaf.symlink.lib property. Either failure below stops the
            // plugin from starting.
            this.linkCheck = new LinkCheck();
        }
        catch (LibPathNotSetException e)
        {
            PluggableException pluggableException =
                new PluggableException(config, StringUtils.format("{0} must be specified and valid.", "Native-Symlink-Library"));
            logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
            throw (pluggableException);

        }
        catch (UnsatisfiedLinkError ule)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch.
            logger.log(Level.SEVERE, "Unable to load required native library: {0}.", ule.getMessage());
            PluggableException pluggableException = new PluggableException(config, StringUtils.format("Error loading required native library: {0}", ule.getMessage()));
            logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
            throw (pluggableException);
        }
    }

    /**
     * Attempt to destroy this plugin.
     */
    protected void destroyPluggable()
    {
        if (logger.isLoggable(Level.FINER)) { logger.entering(THIS_CLASS_NAME, "destroyPluggable"); }
        try
        {
            // Wait for in progress requests to finish, and indicate that no more requests will be processed.
            logger.log(Level.FINE, FILE_INFORMATION_THREADS_SHUTDOWN_START_LOG_MESSAGE);
            logger.log(Level.FINE, WAITING_FOR_FILE_INFORMATION_THREADS_COMPLETE_LOG_MESSAGE, new Long(SHUTDOWN_TIMEOUT));

            // The mutex is kept once acquired so that no further requests are accepted.
            boolean acquried = this.requestInProgressMutex.tryAcquire(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            if (acquried) { logger.log(Level.FINE, FILE_INFORMATION_THREADS_COMPLETE_LOG_MESSAGE); }
            else
            {
                logger.log(Level.WARNING, FILE_INFORMATION_THREADS_TIMEOUT_SHUTDOWN_LOG_MESSAGE, new Long(SHUTDOWN_TIMEOUT));
            }
        }
        catch (InterruptedException e)
        {
            logger.log(Level.WARNING, "Thead unexpectantly interrupted.");
        }
        if (logger.isLoggable(Level.FINER)) { logger.exiting(THIS_CLASS_NAME, "destroyPluggable"); }
    }

    /**
     * @see GenericPluggable#setConfigurationTokens(Map)
     */
    protected void setConfigurationTokens(Map tokens)
    {
        // Set document root
        tokens.put("Document-Root", new StringTokenData()
        {
            protected boolean setValue(String directoryName)
            {
                // Only the path is stored here. Whether it exists and is usable is checked later,
                // in initializePluggable.
                FileInformation.this.documentRoot = new File(directoryName);
                return true;
            }
        });

        // Number of file information threads
        tokens.put(FILE_INFORMATION_PROCESSING_THREADS_DIRECTIVE, new IntTokenData()
        {
            protected boolean setValue(int numFileInfoThreads)
            {
                // The value is stored without a range check. It sizes the new pool built for each
                // request in processRequest.
                FileInformation.this.numFileInformationThreads = numFileInfoThreads;
                return true;
            }
        });

        // <code>LinkCheck</code> specific directive
        tokens.put("Native-Symlink-Library", new StringTokenData()
        {
            protected boolean setValue(String libraryFilePath)
            {
                // The library path lives in a JVM-wide system property rather than a field of this
                // plugin.
                System.setProperty("gaf.symlink.lib", new File(libraryFilePath).getAbsolutePath());
                return true;
            }
        });
    }

    /**
     * Process every file in the directory specified by the file.
     *
     * @param directory Directory to be recursively processed.
     * @param fileInformationRequest the fileInformation request being processed recursion occurs for.
     * @param fileInformationThreadPool fileInformation threadPool to which tasks will be submitted.
     * @throws FatalFileInformationThreadError Thrown when an error occurs which prevents processing to continue.
     */
    private final void processDirectory(File directory, FileInformationRequest fileInformationRequest,
        FileInformationThreadPool fileInformationThreadPool
        ) throws FatalFileInformationThreadError
    {
        // Do not process the requested file or directory if it is in the excluded list.
        if (fileInformationRequest.getExcluded().contains(directory)) { return; }
        // listFiles returns null when the directory cannot be listed. An empty directory gives an
        // empty array, which simply submits nothing.
        File[] files = directory.listFiles();

        if (files == null)
        {
            logger.log(Level.SEVERE, "File Permissions did not allow a listing of directory: {0}.", directory.getAbsolutePath());
            // This ends the whole traversal, not just this directory. processRequest catches it
            // and submits no further files.
            throw new FatalFileInformationThreadError();
        }

        // Process the directory contents in order of their absolute paths.
        Arrays.sort(files, fileComparator);

        // Determine if symlinks are to be followed
        boolean followSymlinks = fileInformationRequest.isFollowSymlinksEnabled();
        // The walk is depth-first, so all of a subdirectory's contents are submitted before its
        // next sibling.
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];

            // If it's a directory process its contents first
            if (file.isDirectory())
            {
                try
                {
                    // Skip this directory if it is a symlinks and symlinks are not to be followed
                    if (followSymlinks || !linkCheck.isLink(file))
                    {
                        // Recursion depth grows with the nesting depth of the directory tree.
                        processDirectory(file, fileInformationRequest, fileInformationThreadPool);
                    }
                }
                catch (IOException e)
                {
                    logger.log(Level.FINE, "Exception occurred during an IOStream operation.", e);
                    logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.", new Object[]{ e.getMessage(), "Symlink Check Operation" });
                    // A failed symlink check is fatal for the whole request, not just this entry.
                    throw (new FatalFileInformationThreadError());
                }
            }
            // Otherwise this is a file submit it for processing in the file information thread pool.
            else
            {
                // Only directories are tested against the excluded set in this method. Anything
                // isDirectory reports false for, including a path that does not exist, is
                // submitted.
                submitFileForProcessing(file, fileInformationThreadPool);
            }
        }
    }

    /**
     * Submit a file to the specified <code>FileInformationThreadPool</code> for
     * processing.
     *
     * @param file File to be processed.
     * @param fileInformationThreadPool File information thread pool to process the file.
     * @throws FatalFileInformationThreadError Thrown when an inability for FileInformation threads to process the file occurs.
     */
    private void submitFileForProcessing(File file, FileInformationThreadPool fileInformationThreadPool
    ) throws FatalFileInformationThreadError
    {
        fileInformationThreadPool.submitFileForProcessing(file);
    }

    /**
     * @see HttpHandler#doPost(HttpDaemonRequest, HttpDaemonResponse)
     */
    public void doPost(HttpDaemonRequest request, HttpDaemonResponse response)
    {
        // The count is taken before the gate, so refused posts are counted too.
        synchronized (this) { this.postsReceived++; }
        boolean acquired = false;
        try
        {
            // tryAcquire does not wait. A concurrent post, or any post after shutdown, gets
            // REQUEST_OR_SHUTDOWN_IN_PROGRESS at once.
            acquired = requestInProgressMutex.tryAcquire();
            if (acquired)
            {
                // On a bad request, deriveRequest has already set the error status and returns
                // null, so nothing more is written.
                FileInformationRequest fileInformationRequest = deriveRequest(request, response);
                if (fileInformationRequest != null)
                {
                    // Status and content type must be set before the body streams through the
                    // direct output stream.
                    setResponse(response, OK);
                    response.setContentType(TEXT_PLAIN_CONTENT_TYPE);
                    processRequest(fileInformationRequest, response);
                }
            }
            else { setResponse(response, REQUEST_OR_SHUTDOWN_IN_PROGRESS); }
        }
        finally
        {
            // If the request in progress mutex was acquired for this request, it must be released.
            if (acquired) { requestInProgressMutex.release(); }
        }
    }

    /**
     * Builds a <code>FileInformationRequest</code> from the headers and the CHECK/EXCLUDE
     * command lines of the request content.
     *
     * @param request Request to derive from.
     * @param response Response on which an error status is set if the request is invalid.
     * @return The derived request, or null if the request was invalid.
     */
    private FileInformationRequest deriveRequest(HttpDaemonRequest request, HttpDaemonResponse response)
    {
        FileInformationRequest fileInformationRequest = new FileInformationRequest();

        // Defaults are date and size on, checksum and symlink-following off. Only a
        // case-insensitive "True" or "False" changes them.
        checkDateHeader(request, fileInformationRequest);
        checkSizeHeader(request, fileInformationRequest);
        checkChecksumHeader(request, fileInformationRequest);
        checkFollowSymlinkHeader(request, fileInformationRequest);

        // The content holds one command per line, split at the first space, so paths may contain
        // spaces. For example, "CHECK logs/a b.txt" gives command CHECK and path "logs/a b.txt".
        byte[] requestContent = request.getContent();
        if (requestContent != null)
        {
            // The bytes are decoded with the platform default charset.
            String contentString = new String(requestContent);
            // Consecutive newlines produce no empty tokens, so blank lines are ignored. The trim
            // below also drops a trailing "\r".
            StringTokenizer lineTokenizer = new StringTokenizer(contentString, "\n");
            // The first bad line nulls the request, which stops the loop and rejects the request
            // even if earlier lines were valid.
            while (lineTokenizer.hasMoreTokens() && (fileInformationRequest != null))
            {
                String line = lineTokenizer.nextToken().trim();
                // A line with no space, such as a bare "CHECK", is malformed.
                int spaceIndex = line.indexOf(' ');
                if (spaceIndex != -1)
                {
                    // Commands are matched case-sensitively, so "check" is an invalid command.
                    String command = line.substring(0, spaceIndex);

                    // Check command, file to check specified
                    if (command.equals(CHECK_COMMAND))
                    {
                        String pathToCheck = line.substring(spaceIndex + 1);
                        if (isWithinDocumentRoot(pathToCheck))
                        {
                            // Duplicate CHECK paths are all kept, because the file list is a list.
                            File fileToCheck = new File(documentRoot, pathToCheck);
                            fileInformationRequest.addFileToCheck(fileToCheck);
                        }
                        else
                        {
                            setResponse(response, BAD_REQUEST_MALFORMED_COMMAND);
                            fileInformationRequest = null;
                        }
                    }

                    // Exclude command, file to exclude specified
                    else if (command.equals(EXCLUDE_COMMAND))
                    {
                        // Repeated EXCLUDE paths collapse, because they go into a set.
                        File fileToExclude = new File(documentRoot, line.substring(spaceIndex + 1));
                        fileInformationRequest.addFileToExclude(fileToExclude);
                    }

                    // Invalid command
                    else
                    {
                        setResponse(response, BAD_REQUEST_INVALID_COMMAND, command);
                        fileInformationRequest = null;
                    }
                }

                // Malformed command.
                else
                {
                    setResponse(response, BAD_REQUEST_MALFORMED_COMMAND);
                    fileInformationRequest = null;
                }
            }
        }

        // There was no request content
        else
        {
            // Only null content is rejected. Zero-byte content yields a request with no files,
            // which is accepted and writes nothing.
            setResponse(response, BAD_REQUEST_NO_CONTENT);
            fileInformationRequest = null;
        }
        return (fileInformationRequest);
    }

    /**
     * Determines whether a path, resolved against the document root, stays below it.
     *
     * @param relativePath Path relative to the document root.
     * @return true if no ".." segment leads above the document root.
     */
    private static boolean isWithinDocumentRoot(String relativePath)
    {
        // Both '/' and the platform separator split segments. Empty segments from doubled
        // separators are skipped. For example, "a/b/../c" gives depths 1, 2, 1, 2 and returns
        // true.
        StringTokenizer segments = new StringTokenizer(relativePath, "/" + File.separatorChar);
        int depth = 0;
        while (segments.hasMoreTokens())
        {
            String segment = segments.nextToken();
            if (segment.equals("..")) { depth--; }
            else if (!segment.equals(".")) { depth++; }
            // Testing after every segment rejects a path that dips above the root at any point.
            // "../a" fails at -1 even though its final depth is 0.
            if (depth < 0) { return false; }
        }
        return true;
    }

    /**
     * Streams the file information for every requested file to the client.
     *
     * @param fileInformationRequest Request to process.
     * @param response Response whose output stream receives the information.
     */
    private final void processRequest(FileInformationRequest fileInformationRequest, HttpDaemonResponse response)
    {
        if (logger.isLoggable(Level.FINE)) { logger.entering(THIS_CLASS_NAME, "processRequest", new Object[] {fileInformationRequest, response}); }
        try
        {
            // Get a streaming output stream from the response, and set this as the outputStream for the fileInformation request.
            BufferedOutputStream outputStream = new BufferedOutputStream(response.getDirectOutputStream());
            // The request carries the buffered stream for the pool to write through. It is flushed
            // in the finally below but never closed here.
            fileInformationRequest.setOutputStream(outputStream);

            // Create a FileInformation thread pool, and submit each file to it for processing.
            FileInformationThreadPool fileInformationThreadPool = new FileInformationThreadPool(numFileInformationThreads,
                                                                                                this.documentRoot,
                                                                                                fileInformationRequest);
            try
            {
                // Top-level entries keep the order of their CHECK lines. Only directory contents
                // are sorted.
                Iterator fileIterator = fileInformationRequest.getFileList().iterator();
                while (fileIterator.hasNext())
                {
                    File file = (File)fileIterator.next();
                    // If the file list item is a directory process its contents recursively.
                    if (file.isDirectory()) { processDirectory(file, fileInformationRequest, fileInformationThreadPool); }
                    else
                    {
                        // Do file information processing within a thread from the pool.
                        submitFileForProcessing(file, fileInformationThreadPool);
                    }
                }
            }
            catch (FatalFileInformationThreadError e)
            {
                // The FINE entry carries the stack trace. The SEVERE entry carries only the
                // message.
                logger.log(Level.FINE, FATAL_FILE_INFORMATION_THREAD_ERROR_LOG_MESSAGE, e);
                // No further files are submitted, but files already submitted still finish in the
                // finally.
                logger.log(Level.SEVERE, FATAL_FILE_INFORMATION_THREAD_ERROR_LOG_MESSAGE);
            }
            finally
            {
                // Ensure the threadpool is shutdown.
                fileInformationThreadPool.awaitCompletionAndShutdown();

                // Flush data to client before exiting.
                try { outputStream.flush(); }
                catch (IOException ex)
                {
                    // A failed flush is only logged, so the client may receive a truncated body.
                    logger.log(Level.WARNING, "Error {0} occurred during an Input/Output operation on stream: {1}.", new Object[]{ ex.getMessage(), "Response output stream." });
                }
            }
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.", new Object[]{ e.getMessage(), "Client Output Stream" });
        }

        if (logger.isLoggable(Level.FINE)) { logger.exiting(THIS_CLASS_NAME, "processRequest"); }
    }

    /**
     * @see GenericPluggable#getStatsInfo()
     */
    protected String getStatsInfo() { return StringUtils.format(STATS_STRING, new Object[] {new Long(getsReceived), new Long(postsReceived)}); }

    /**
     * @see GenericPluggable#getConfigInfo()
     */
    protected String getConfigInfo() { return StringUtils.format(CONFIGURATION_STRING, new Object[] {documentRoot, new Integer(numFileInformationThreads)}); }

    /**
     * @see GenericPluggable#getQueueInfo()
     */
    protected String getQueueInfo() { return "No Queue Information"; }

    /**
     * Check the checksum header, and determine if checksum information should be included in the response.
     *
     * @param request Request to check.
     * @param fileInformationRequest <code>Request</code> objects representation of the request.
     */
    private final void checkChecksumHeader(HttpDaemonRequest request, FileInformationRequest fileInformationRequest)
    {
        // Checksum information is only supplied if the checksum info header has a value of true
        boolean checkCRC = false;
        String crcHeader = request.getHeader(CHECKSUM_INFO_HEADER);
        // A missing header, or any value other than "True" such as "yes", leaves checksums off.
        if (crcHeader != null && (crcHeader.equalsIgnoreCase("True"))) { checkCRC = true; }
        fileInformationRequest.setChecksumEnabled(checkCRC);
    }

    /**
     * Check the size header, and determine if size information should be included in the response.
     *
     * @param request Request to check.
     * @param fileInformationRequest <code>Request</code> objects representation of the request.
     */
    private final void checkSizeHeader(HttpDaemonRequest request, FileInformationRequest fileInformationRequest)
    {
        // Assume size information is to be included unless the size info header has a value of false
        boolean checkSize = true;
        String sizeHeader = request.getHeader(SIZE_INFO_HEADER);
        // Only "False" disables size info. Values like "no" or "0" keep it on.
        if (sizeHeader != null && (sizeHeader.equalsIgnoreCase("False"))) { checkSize = false; }
        fileInformationRequest.setSizeCheckEnabled(checkSize);
    }

    /**
     * Check the date header, and determine if date information should be included in the response.
     *
     * @param request Request to check.
     * @param fileInformationRequest <code>Request</code> objects representation of the request.
     */
    private final void checkDateHeader(HttpDaemonRequest request, FileInformationRequest fileInformationRequest)
    {
        // Assume fileInformation check date is enabled, unless the date info header has a value of false
        boolean checkDate = true;
        String dateHeader = request.getHeader(DATE_INFO_HEADER);
        // Only "False" disables date info. A missing or other value keeps it on.
        if (dateHeader != null && (dateHeader.equalsIgnoreCase("False"))) { checkDate = false; }
        fileInformationRequest.setDateCheckEnabled(checkDate);
    }

    /**
     * Checks the follow symlink header, and sets whether symlinks should be followed.
     *
     * @param request Request to check.
     * @param fileInformationRequest <code>Request</code> objects representation of the request.
     */
    private final void checkFollowSymlinkHeader(HttpDaemonRequest request, FileInformationRequest fileInformationRequest)
    {
        boolean followSymlinks = false;
        String followSymlinksHeader = request.getHeader(FOLLOW_SYMLINK_HEADER);
        // A missing header, or any value other than "True", leaves symlinked directories
        // unfollowed.
        if (followSymlinksHeader != null && (followSymlinksHeader.equalsIgnoreCase("True"))) { followSymlinks = true; }
        fileInformationRequest.setFollowSymlinks(followSymlinks);
    }
}
