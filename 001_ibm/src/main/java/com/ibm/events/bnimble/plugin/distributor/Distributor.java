/*
 * Receives content over HTTP and hands it to a DistributionHandler, which queues it in memory and
 * on disk for sending to a set of target URLs. The token handlers registered by
 * setConfigurationTokens must fill the configuration fields before initializePluggable runs,
 * because initialization reads those fields. initializePluggable checks the disk queue directory,
 * builds the handler, adds targets from the configured URL list and from the XML parser, and can
 * re-queue saved disk files. After that, PUT enqueues content, POST adds or removes targets, GET
 * reports target status, and destroyPluggable stops intake and waits for the transmission threads.
 * The handler, the shutdown flag and the received-content counters are shared across these request
 * paths.
 */
package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.ExceptionMessages;
import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.plugin.generic.ContentPathPluggable;
import com.ibm.events.gaf.util.Base64;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;
import com.ibm.webos.util.UrlArrayTokenData;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Response codes such as OK and ACCEPTED, and message constants such as
 * DISK_OBJECT_MUST_BE_WRITABLE_LOG_MESSAGE, are used without qualification, so they must come from
 * the implemented interfaces or the superclass.
 */
public final class Distributor extends ContentPathPluggable
        implements
            HttpHandler,
                Headers,
                Responses,
                ExceptionMessages,
                DistributorLogMessages,
                Commands {

    /**
     * Splits the Distribution-Limit header on bare commas without trimming, so "hostA,hostB" gives
     * ["hostA","hostB"] but "hostA, hostB" gives a second name with a leading space.
     */
    private final static Pattern distributionLimitSplitPattern = Pattern
            .compile(",");

    /**
     * These directive names are the keys under which setConfigurationTokens registers its handlers
     * in the configuration token map.
     */
    private static final String REQUEUE_DISK_CONTENT_DIRECTIVE = "Requeue-Disk-Content";
    private static final String THREADS_PER_TARGET_DIRECTIVE = "Transmission-Threads-Per-Target";
    private static final String DISK_QUEUE_DIRECTORY_DIRECTIVE = "Disk-Queue-Directory";
    private static final String MEMORY_QUEUE_SIZE_DIRECTIVE = "Memory-Queue-Size";
    private static final String TARGET_URL_LIST_DIRECTIVE = "Target-URL-List";

    private static final String SET_RESET_MODIFIED_TIME_DIRECTIVE = "Set-Reset-Modified-Time";
    private static final String SET_MODIFIED_TIME_IF_MISSING_DIRECTIVE = "Set-Modified-Time-If-Missing";

    private static final String TARGET_USERNAME_PASSWORD_DIRECTIVE = "Target-Username-Password";

    /**
     * The defaults are 100 and 10 unless a directive overrides them; both are read only once, when
     * initializePluggable builds the handler, so later changes do not reach it.
     */
    protected int memoryQueueSize = DEFAULT_MEMORY_QUEUE_SIZE;
    protected int threadsPerTarget = DEFAULT_THREADS_PER_TARGET;
    /**
     * Stays null unless the Disk-Queue-Directory directive is given, and configureDiskQueue
     * rejects null, so the directive is required.
     */
    protected File diskQueueDirectory = null;
    /**
     * Null means no Target-URL-List was configured; configureTargets then requires the XML parser
     * to be enabled instead.
     */
    protected URL[] distributionTargetURLs = null;
    /**
     * Defaults to true, so saved .dq files are re-queued at startup unless Requeue-Disk-Content
     * turns this off.
     */
    protected boolean requeueDiskContent = true;

    /**
     * Created in the constructor so that its own directives can be registered before
     * initializePluggable calls init on it.
     */
    private final AllNodesParser allNodesParser;

    /**
     * Assigned only in initializePluggable; every request handler, destroyPluggable and the info
     * methods call through it, so they all rely on initialization having completed.
     */
    private DistributionHandler distributionHandler;

    /**
     * MessageFormat-style pattern whose four indexes match the array built in getConfigInfo: queue
     * size, directory path, thread count and target list.
     */
    private static final String CONFIGURATION_STRING = "Memory-Queue-Size  = {0,number,integer} files\n"
            + "Disk-Queue-Directory = {1} \n"
            + "Transmission-Threads-Per-Target = {2,number,integer} \n"
            + "Target-URL-List = {3} ";

    /**
     * Indexes 0 to 2 are filled in getStatsInfo from filesReceived, bytesReceived and
     * filesCompressed, in that order.
     */
    private static final String STATS_STRING = ""
            + "Received {0,number,integer} files.\n"
            + "Received {1,number,integer} bytes.\n"
            + "Compressed {2,number,integer} files.\n";

    private static final String VERSION = "bNimble Distributor Version 2.0.0.2";

    private static final String LOG_ID = "Distributor";
    private static final String THIS_CLASS_NAME = "Distributor";
    private static final Logger logger = Logger
            .getLogger("com.ibm.events.bnimble.plugin.distributor." + LOG_ID);

    /**
     * 30 seconds, expressed in milliseconds for the latch wait in destroyPluggable.
     */
    private static final long TRANSMISSION_THREAD_SHUTDOWN_TIMEOUT = 1000 * 30;
    /**
     * Compared case-insensitively with the whole query string in doGet, so "?targetstatus" also
     * matches.
     */
    private static final String URI_TARGET_STATUS = "TargetStatus";

    private static final int DEFAULT_MEMORY_QUEUE_SIZE = 100;
    private static final int DEFAULT_THREADS_PER_TARGET = 10;

    /**
     * These counters change only in doPut, inside synchronized(this), and only after the content
     * has been enqueued.
     */
    private long filesReceived = 0;
    private long bytesReceived = 0;
    private long filesCompressed = 0;

    /**
     * Incremented for each PUT received before shutdown, even when derivation or enqueueing later
     * fails, so the numbers given to content objects can have gaps.
     */
    private long incomingContentNumber = 0;
    
    /**
     * When true, every PUT gets the current time and any Modified-Time header is ignored.
     */
    protected boolean setResetModifiedTime;
    /**
     * Used only when setResetModifiedTime is false and the request has no Modified-Time header.
     */
    protected boolean setModifiedTimeIfMissing;
    
    /**
     * Holds the Base64 encoding of the configured value, not the raw text; doPut copies it onto
     * each content object.
     */
    protected String targetUsernamePassword;

    /**
     * Set by destroyPluggable before it waits for the threads, so that doPut refuses new content
     * from then on.
     */
    private boolean shutdownInProgress = false;

    /**
     * Default Constructor for use with bnimble base
     */
    public Distributor() {
        // Passes the version text and log id to the superclass.
        super(VERSION, LOG_ID);
        // The parser must exist before setConfigurationTokens runs, because that method registers
        // the parser's directives too.
        this.allNodesParser = new AllNodesParser();
    }

    // METHODS FOR CLASS

    public void initializePluggable(final PluggableConfig config)
            throws PluggableException {
        final String methodName = "initializePluggable";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        // Validates the directory before the handler is built, so a bad path stops initialization
        // before any queue or thread is created.
        this.configureDiskQueue(config);

        // Build Distribution Handler
        this.distributionHandler = new DistributionHandler(
                this.memoryQueueSize, this.threadsPerTarget,
                this.diskQueueDirectory);

        // If the auto configuration is turned on and configured:
        // Add to existing list.
        this.allNodesParser.init(config);
        // The handler and the parser's init must come first, since targets are added to the
        // handler and isEnabled reflects the parser's configuration.
        this.configureTargets(config);

        // If specified, move data from disk to queue
        if (this.requeueDiskContent) {
            // Runs last, once the handler and its targets are in place; files that fail to load
            // are logged and skipped, and initialization still completes.
            this.sweepDiskQueueDirectory(this.diskQueueDirectory);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }
    }

    /**
     * Checks, in order, that the path is set, exists, is a directory and is writable; the first
     * failed check logs at SEVERE and throws a PluggableException attributed to
     * initializePluggable.
     */
    private void configureDiskQueue(final PluggableConfig config)
            throws PluggableException {
        final String methodName = "configureDiskQueue";
        // Failures are reported as thrown from the initialization entry point.
        final String throwingMethodName = "initializePluggable";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        // A null path is reported before any File call, because each later check calls methods on
        // the File.
        if (this.diskQueueDirectory == null) {
            logger.log(Level.SEVERE,
                    "{0} must be specified and be valid. Operation cannot continue.",
                    DISK_QUEUE_DIRECTORY_DIRECTIVE);

            PluggableException pluggableException = new PluggableException(
                    config, StringUtils.format(
                            "{0} must be specified and valid.",
                            DISK_QUEUE_DIRECTORY_DIRECTIVE));
            logger.throwing(THIS_CLASS_NAME, throwingMethodName, pluggableException);
            throw pluggableException;
        } else if (!this.diskQueueDirectory.exists()) {
            logger.log(Level.SEVERE, "Disk Object {0} does not exist.",
                    this.diskQueueDirectory.getAbsolutePath());

            PluggableException pluggableException = new PluggableException(
                    config, StringUtils.format(
                            "Disk Object ({0}) specified by {1} must exist.",
                            this.diskQueueDirectory.getAbsolutePath(),
                            DISK_QUEUE_DIRECTORY_DIRECTIVE));
            logger.throwing(THIS_CLASS_NAME, throwingMethodName, pluggableException);
            throw pluggableException;
        } else if (!this.diskQueueDirectory.isDirectory()) {
            logger.log(Level.SEVERE,
                    "Disk Object {0} must be of type directory.",
                    this.diskQueueDirectory.getAbsolutePath());

            PluggableException pluggableException = new PluggableException(
                    config, StringUtils.format(
                            "Disk Object ({0}) specified by {1} must be of type directory.",
                            this.diskQueueDirectory.getAbsolutePath(),
                            DISK_QUEUE_DIRECTORY_DIRECTIVE));
            logger.throwing(THIS_CLASS_NAME, throwingMethodName, pluggableException);
            throw pluggableException;
        } else if (!this.diskQueueDirectory.canWrite()) {
            logger.log(Level.SEVERE, DISK_OBJECT_MUST_BE_WRITABLE_LOG_MESSAGE,
                    this.diskQueueDirectory.getAbsolutePath());

            PluggableException pluggableException = new PluggableException(
                    config,
                    StringUtils.format(
                            SPECIFIED_DISK_OBJECT_MUST_BE_WRITABLE_EXCEPTION_MESSAGE,
                            this.diskQueueDirectory.getAbsolutePath(),
                            DISK_QUEUE_DIRECTORY_DIRECTIVE));
            logger.throwing(THIS_CLASS_NAME, throwingMethodName, pluggableException);
            throw pluggableException;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }
    }

    /**
     * Adds targets from the directive list first and then from XML, so both sources combine;
     * initialization fails if neither is available.
     */
    private void configureTargets(final PluggableConfig config)
            throws PluggableException {

        final String methodName = "configureTargets";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }
        // With no URL list and the XML parser disabled, the distributor would have no source of
        // targets, so initialization is refused.
        if ((this.distributionTargetURLs == null)
                && (!this.allNodesParser.isEnabled())) {
            logger.log(Level.SEVERE,
                    "{0} must be specified and be valid. Operation cannot continue.",
                    TARGET_URL_LIST_DIRECTIVE + " or "
                            + "Allnodes-XML-Enabled");
            PluggableException pluggableException = new PluggableException(
                    config, StringUtils.format(
                            "{0} must be specified and valid.",
                            TARGET_URL_LIST_DIRECTIVE + " or "
                                    + "Allnodes-XML-File"));

            logger.throwing(THIS_CLASS_NAME, methodName, pluggableException);
            throw pluggableException;
        }

        if (this.distributionTargetURLs != null) {
            logger.config("Adding configuration specified target-urls to distribution list.");
            // An unresolvable host aborts initialization at that entry, leaving earlier entries
            // already added. A false result from addNewTarget, which processAddRequest treats as a
            // duplicate, is ignored here.
            for (int i = 0; i < this.distributionTargetURLs.length; i++) {
                URL targetURL = this.distributionTargetURLs[i];
                try {
                    this.distributionHandler.addNewTarget(targetURL);
                } catch (UnknownHostException exception) {
                    logger.log(Level.SEVERE, "Unable to resolve host.",
                            targetURL.toString());
                    logger.log(Level.FINE, "Unable to resolve host.", exception);

                    PluggableException pluggableException = new PluggableException(
                            config, StringUtils.format(
                                    "Unable to resolve host.",
                                    targetURL.getHost()));
                    logger.throwing(THIS_CLASS_NAME, methodName,
                            pluggableException);
                    throw pluggableException;
                }
            }
        }

        // Parser and I/O failures are both wrapped in a PluggableException, so any XML problem
        // stops initialization.
        try {
            this.loadTargetsFromXML();
        } catch (SAXException exception) {
            logger.log(Level.SEVERE,
                    "Error Configuring XML Parser or Error Parsing XML: {0}",
                    exception.getMessage());
            logger.log(
                    Level.FINE,
                    "Exception occurred while creating XML Parser or Parsing XML.",
                    exception);

            PluggableException pluggableException = new PluggableException(
                    config,
                    StringUtils.format(
                            "Error Configuring XML Parser or Error Parsing XML: {0}",
                            exception.getMessage()));
            logger.throwing(THIS_CLASS_NAME, methodName, pluggableException);
            throw pluggableException;
        } catch (IOException exception) {
            logger.log(Level.SEVERE,
                    "Error {0} occurred during an Input/Output operation on stream: {1}.",
                    new Object[]{exception.getMessage(),
                            "XML-Allnodes-InputStream"});
            logger.log(Level.FINE,
                    "Exception occurred during an IOStream operation.",
                    exception);

            PluggableException pluggableException = new PluggableException(
                    config, StringUtils.format(
                            "Input/Output error occured on stream {0}: {1}",
                            "XML-Allnodes-InputStream",
                            exception.getMessage()));
            logger.throwing(THIS_CLASS_NAME, methodName, pluggableException);
            throw pluggableException;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }
    }

    /**
     * Sets all String constants as known pluggable configuration directives
     * 
     * @param tokens the map of configuration directives to their token handlers
     */
    public void setConfigurationTokens(final Map tokens) {

        // Each anonymous handler stores the parsed value on the outer instance and returns true,
        // so every value the token type can parse is accepted without range checks; a
        // Memory-Queue-Size of 0 goes straight to the handler.
        tokens.put(TARGET_URL_LIST_DIRECTIVE, new UrlArrayTokenData() {
            protected boolean setValue(URL[] value) {
                Distributor.this.distributionTargetURLs = value;
                return true;
            }
        });

        tokens.put(MEMORY_QUEUE_SIZE_DIRECTIVE, new IntTokenData() {
            protected boolean setValue(int value) {
                Distributor.this.memoryQueueSize = value;
                return true;
            }
        });

        tokens.put(DISK_QUEUE_DIRECTORY_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                // Only wraps the string in a File; whether the path exists, is a directory or is
                // writable is checked later by configureDiskQueue.
                Distributor.this.diskQueueDirectory = new File(value);
                return true;
            }
        });

        tokens.put(THREADS_PER_TARGET_DIRECTIVE, new IntTokenData() {
            protected boolean setValue(int value) {
                Distributor.this.threadsPerTarget = value;
                return true;
            }
        });

        tokens.put(REQUEUE_DISK_CONTENT_DIRECTIVE, new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                Distributor.this.requeueDiskContent = value;
                return true;
            }
        });
        
        tokens.put(SET_RESET_MODIFIED_TIME_DIRECTIVE, new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                Distributor.this.setResetModifiedTime = value;
                return true;
            }
        });
        
        tokens.put(SET_MODIFIED_TIME_IF_MISSING_DIRECTIVE, new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                Distributor.this.setModifiedTimeIfMissing = value;
                return true;
            }
        });
        
        tokens.put(TARGET_USERNAME_PASSWORD_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                // Encoded once at configuration time, so doPut can attach the same value to every
                // content object without encoding it again.
                Distributor.this.targetUsernamePassword = Base64.encode(value);
                return true;
            }
        });

        // The parser adds its directives to the same map; with Map.put, a repeated key replaces
        // the earlier handler.
        this.allNodesParser.setConfigurationTokens(tokens);
    }

    /**
     * Rebuilds content saved as .dq files in the directory and enqueues each one again, counting
     * how many succeed.
     */
    private final void sweepDiskQueueDirectory(final File directory) {
        // Accepts only regular files whose absolute path ends in ".dq"; subdirectories are neither
        // accepted nor searched.
        FileFilter filter = new FileFilter() {
            public boolean accept(File fileToCheck) {
                boolean fileIsAcceptable;

                if (fileToCheck.isFile()) {
                    String filename = fileToCheck.getAbsolutePath();
                    if (filename.endsWith(".dq")) {
                        fileIsAcceptable = true;
                    } else {
                        fileIsAcceptable = false;
                    }
                } else {
                    fileIsAcceptable = false;
                }

                return fileIsAcceptable;
            }
        };

        File[] diskQueueFiles = directory.listFiles(filter);
        logger.log(Level.INFO, "{0} files found for re-queuing in {1}.",
                new Object[]{new Integer(diskQueueFiles.length),
                        directory.getAbsolutePath()});
        int entriesAdded = 0;

        // Each file is handled on its own. A read or class-loading failure logs a warning for that
        // file and the loop continues, so with 5 files found and 1 unreadable, the log reports 4
        // re-queued.
        for (int fileCounter = 0; fileCounter < diskQueueFiles.length; fileCounter++) {
            File diskFile = diskQueueFiles[fileCounter];
            try {
                DiskContent diskContent = DiskContent
                        .reconstructMetaData(diskFile);
                this.distributionHandler.enqueueDiskContent(diskContent);
                entriesAdded++;
            } catch (IOException exception) {
                logger.log(Level.WARNING,
                        "Unable to re-queue disk content object \"{0}\".",
                        diskFile.getAbsolutePath());
                logger.log(
                        Level.FINE,
                        StringUtils.format(
                                "Unable to re-queue disk content object \"{0}\".",
                                diskFile.getAbsolutePath()), exception);
            } catch (ClassNotFoundException exception) {
                logger.log(Level.WARNING,
                        "Unable to re-queue disk content object \"{0}\".",
                        diskFile.getAbsolutePath());
                logger.log(
                        Level.FINE,
                        StringUtils.format(
                                "Unable to re-queue disk content object \"{0}\".",
                                diskFile.getAbsolutePath()), exception);
            }
        }
        logger.log(Level.INFO,
                "Re-queued \"{0}\" files from stored disk content.",
                new Integer(entriesAdded));
    }

    /**
     * Does nothing when the parser is disabled; otherwise the parsed URLs go to the handler in a
     * single addTargets call.
     */
    private void loadTargetsFromXML() throws IOException, SAXException {

        if (this.allNodesParser.isEnabled()) {
            logger.config("Adding target-urls specified by XML configuration to distribution list.");
            final List urlList = this.allNodesParser.parseXML();
            // An empty result only logs a warning and still calls addTargets, so initialization
            // succeeds even when no host matched.
            if (urlList.size() == 0) {
                logger.log(
                        Level.WARNING,
                        "No host matched the submitted parameters for dynamic endpoint configuration for Distributor.");
            }
            this.distributionHandler.addTargets(urlList);
        }
    }

    public void destroyPluggable() {
        final String methodName = "destroyPluggable";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        logger.log(
                Level.FINE,
                "Distributor shutdown requested.  Terminating tranmission threads.");
        // Set before waiting, so any PUT that arrives during the wait of up to 30 seconds gets
        // SHUTDOWN_IN_PROGRESS instead of being queued.
        this.shutdownInProgress = true;

        // Signal distribution handler to terminate it's handlers
        CountDownLatch shutdownLatch = this.distributionHandler.shutdown();

        try {
            logger.log(
                    Level.FINE,
                    "Waiting {0,number,integer} milliseconds for transmission thread(s) shutdown.",
                    new Long(TRANSMISSION_THREAD_SHUTDOWN_TIMEOUT));

            // Returns true if the latch reaches zero within the timeout. Only in that case is
            // memory content moved to disk, so a timeout or an interrupt skips the migration.
            boolean shutdownGracefully = shutdownLatch.await(
                    TRANSMISSION_THREAD_SHUTDOWN_TIMEOUT,
                    TimeUnit.MILLISECONDS);

            if (shutdownGracefully) {
                logger.log(Level.FINE,
                        "Transmission threads gracefully self terminated.");

                // Spill anything in RAM to disk; the transmission handlers
                // are closed at this point
                this.distributionHandler.migrateMemoryToDisk();
            } else {
                // Failure condition.
                logger.log(
                        Level.SEVERE,
                        "Timeout occurred before thread shutdown completed for {0}.  Operation will continue, but some threads may not be properly disposed.",
                        new Long(TRANSMISSION_THREAD_SHUTDOWN_TIMEOUT));
            }
        } catch (InterruptedException exception) {
            // After an interrupt, no memory-to-disk migration takes place.
            logger.log(Level.WARNING, "Thead unexpectantly interrupted.");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }
    }

    /**
     * POST based interface to the distributor.
     */
    public void doPost(final HttpDaemonRequest request,
            final HttpDaemonResponse response) {

        // Reads the body as newline-separated commands of the form "ADD <url>" or "REMOVE <url>".
        // Each line is handled separately and calls setResponse on the same response object.
        byte[] contentArray = request.getContent();
        if (contentArray != null) {
            // Decodes with the platform default charset.
            String content = new String(contentArray);

            StringTokenizer newLineTokenizer = new StringTokenizer(content, "\n");
            while (newLineTokenizer.hasMoreTokens()) {
                StringTokenizer lineTokenizer = new StringTokenizer(newLineTokenizer.nextToken());
        
                try {
                    // A line with only spaces, or "ADD" with no URL, makes nextToken throw, which
                    // is reported as a malformed command for that line.
                    String command = lineTokenizer.nextToken().trim();
                    if (command.equalsIgnoreCase("ADD")) {
        
                        String target = lineTokenizer.nextToken().trim();
        
                        this.processAddRequest(target, response);
                    } else if (command.equalsIgnoreCase("REMOVE")) {
                        String target = lineTokenizer.nextToken().trim();
                        this.processRemoveCommand(target, response);
                    } else {
                        this.processInvalidCommand(command, response);
                    }
                } catch (NoSuchElementException exception) {
                    this.setResponse(response, BAD_REQUEST_MALFORMED_COMMAND);
                    logger.log(Level.FINE, "Malformed command received.", exception);
                }
            }
        } else {
            this.setResponse(response, BAD_REQUEST_NO_CONTENT);
        }
    }

    /**
     * Reports an unrecognised command word back to the client with that word included.
     */
    private void processInvalidCommand(String command,
            HttpDaemonResponse response) {
        final String methodName = "processInvalidCommand";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        this.setResponse(response, BAD_REQUEST_INVALID_COMMAND, command);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }
    }

    /**
     * Parses the target as a URL and asks the handler to remove it; a false result is reported as
     * an invalid target, not as a success.
     */
    private void processRemoveCommand(String target,
            HttpDaemonResponse response) {
        final String methodName = "processRemoveCommand";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        try {

            URL targetURL = new URL(target);
            boolean removalStatus = this.distributionHandler
                    .removeTarget(targetURL);

            if (removalStatus) {
                this.setResponse(response, OK);
            } else {
                this.setResponse(response, BAD_REQUEST_INVALID_TARGETS, target);
            }
        } catch (MalformedURLException exception) {
            this.setResponse(response, BAD_REQUEST_MALFORMED_URL, target);
            logger.log(Level.FINE,
                    "Malformed URL submitted for creation.", exception);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }  
    }

    /**
     * Adds a target at runtime only if its URL names an explicit port, and reports duplicates, bad
     * URLs and unknown hosts as separate bad requests.
     */
    private final void processAddRequest(String target,
            HttpDaemonResponse response) {
        final String methodName = "processAddRequest";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        try {

            URL targetURL = new URL(target);

            // Adding the target resolves its host; an unknown host raises an
            // UnknownHostException which is caught below.

            if (targetURL.getPort() != -1) {

                // If the new url is not already in the list, add.

                boolean added = this.distributionHandler.addNewTarget(targetURL);

                // A false result means the handler did not add the URL, which is reported as the
                // target already existing.
                if (added) {
                    this.setResponse(response, OK);

                } else {
                    this.setResponse(response,
                            BAD_REQUEST_TARGET_ALREADY_EXISTS, target);
                }
            } else {
                this.setResponse(response,
                        BAD_REQUEST_MALFORMED_URL_MISSING_PORT, target);

            }
        } catch (MalformedURLException exception) {
            this.setResponse(response, BAD_REQUEST_MALFORMED_URL, target);
            logger.log(Level.FINE,
                    "Malformed URL submitted for creation.", exception);
        } catch (UnknownHostException exception) {
            this.setResponse(response, BAD_REQUEST_UNKNOWN_HOST, target);
            logger.log(Level.FINE, "Error resolving host {0}", exception);

        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName);
        }  
            
    }

    /**
     * Formats the three counters into STATS_STRING; for example 3, 2048 and 1 produce lines for 3
     * files received, 2048 bytes received and 1 file compressed.
     */
    protected String getStatsInfo() {
        final String methodName = "getStatsInfo";

        final String statsInformation = StringUtils.format(STATS_STRING,
                new Object[]{new Long(this.filesReceived),
                        new Long(this.bytesReceived),
                        new Long(this.filesCompressed)});

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName, statsInformation);
        }
        return statsInformation;
    }

    /**
     * Reports the live target list from the handler, including targets added or removed by POST,
     * rather than the configured directive list.
     */
    protected String getConfigInfo() {
        final String methodName = "getConfigInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, methodName);
        }

        // Joins the handler's current targets with ", " to fill index 3 of the template.
        final String urlList = StringUtils.convertIterableToString(
                this.distributionHandler.currentTargets().iterator(), ", ");

        final String configurationInformation = StringUtils.format(
                CONFIGURATION_STRING, new Object[]{new Integer(
                        this.memoryQueueSize), this.diskQueueDirectory
                        .getAbsolutePath(),
                        new Integer(this.threadsPerTarget), urlList});

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, methodName,
                    configurationInformation);
        }
        return configurationInformation;
    }

    /**
     * Requests the superclass recognises are handled by doPluggableInformation and nothing else is
     * done for them. Otherwise only the path "/info" with the query TargetStatus returns content;
     * any other path or query gets NOT_FOUND.
     */
    public void doGet(final HttpDaemonRequest request,
            final HttpDaemonResponse response) {

        boolean isPluggableRequest = this.doPluggableInformation(request,
                response);

        // If it wasn't a plugin request, process other.  Otherwise, skip.
        if (!isPluggableRequest) {

            // Get information on the target status
            String path = request.getPathInfo();

            if (path.equals("/info")) {

                final String queryString = request.getQueryString();
                if (URI_TARGET_STATUS.equalsIgnoreCase(queryString)) {

                    setResponse(response, OK);
                    // The status text is turned into bytes with the platform default charset.
                    response.setContent(this.distributionHandler
                            .getTargetStatus().getBytes());
                } else {
                    // Send a 404
                    this.setResponse(response, NOT_FOUND, path);
                }
            } else {
                // Send a 404
                this.setResponse(response, NOT_FOUND, path);
            }
        }
    }

    /**
     * Accepts the PUT request from a client.  Will attempt to enqueue the data 
     * from the request onto queue.  If unsuccessful, will respond appropriately
     * based on the queue and/or distributor's state.  
     * @param request The client request that contains data.
     * @param response The response to be returned to the client.  
     * @see HttpDaemonResponse  
     */
    public void doPut(final HttpDaemonRequest request,
            final HttpDaemonResponse response) {

        // Before shutdown, each PUT takes the next content number, builds the object from the
        // request, sets its modified time and credentials, and enqueues it for all targets or for
        // those named in Distribution-Limit.
        if (!this.shutdownInProgress) {
            // The post-increment gives this object the current number and advances the field for
            // the next request.
            final DistributableContentObject contentObject = new DistributableContentObject(this.incomingContentNumber++);
            // When derivation fails, this method sets no response itself and does not enqueue
            // anything.
            boolean derived = this.deriveContentObjectAndPayloadFromRequest(
                    request, response, contentObject);

            if (derived) {

                // Get the Distribution Limited List Header...
                String distributionLimits = request
                        .getHeader("Distribution-Limit");
                
                // Precedence: the reset option always uses the current time. Otherwise the
                // Modified-Time header is used if present. Otherwise the current time is used only
                // if setModifiedTimeIfMissing is on, and in every other case the object's time is
                // left unset.
                if (this.setResetModifiedTime) {
                    setModifiedTimeToCurrent(contentObject);
                } else {               
                    String modifiedTimeHeader = request
                    .getHeader("Modified-Time");
                    if (modifiedTimeHeader != null) {
                        contentObject.setModifiedTimeString(modifiedTimeHeader);
                    } else if (this.setModifiedTimeIfMissing) {
                        setModifiedTimeToCurrent(contentObject);
                    }
                }
                
                // Without the Target-Username-Password directive, no authorization value is set on
                // the object.
                if (this.targetUsernamePassword  != null) {
                    contentObject.setBasicAuthorizationValue(this.targetUsernamePassword);
                }
                
                // Try to enqueue the content to be dstributed.
                boolean enqueued;
                try {
                    
                    
                    // With no Distribution-Limit header the content goes to every target.
                    // Otherwise the raw header is kept on the object and its comma-split names
                    // select the targets, and unknown names cause UnknownTargetException.
                    if (distributionLimits == null) {
                        enqueued = this.distributionHandler
                                .enqueueForAll(contentObject);
                    } else {
                        // Set the limited disribution list for later reference.
                        contentObject
                                .setLimitedDistributionList(distributionLimits);

                        // Break apart the comma separated host list
                        String[] hostnames = distributionLimitSplitPattern
                                .split(distributionLimits);

                        enqueued = this.distributionHandler.enqueueForSome(
                                hostnames, contentObject);

                    }

                    // Set the response/report item/logging based on status of
                    // request
                    if (enqueued) {

                        // some stats gathering
                        synchronized (this) {
                            // Runs under the instance lock because concurrent PUTs update the same
                            // counters; bytesReceived is a long, so it keeps growing past the int
                            // range of a single content length.
                            this.filesReceived++;
                            this.bytesReceived += contentObject.getContentLength();
                            if (contentObject.isCompressed()) {
                                this.filesCompressed++;
                            }
                        }

                        // Report success back up 
                        this.setResponse(response, ACCEPTED);
                        // The level check avoids building the nine-argument array when FINE
                        // logging is off.
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(
                                    Level.FINE,
                                    "Content Object Accepted for Distribution:\n"
                                            + "\tFilename: {0}\n"
                                            + "\tContent Length: {1}\n"
                                            + "\tContent ID: {2}\n"
                                            + "\tOriginator ID: {3}\n"
                                            + "\tSite: {4}\n"
                                            + "\tSequence Number: {5}\n"
                                            + "\tCompressed: {6}\n"
                                            + "\tModified Time: {7}",
                                    new Object[]{contentObject.getFilename(),
                                            new Integer(contentObject
                                                    .getContentLength()),
                                            contentObject.getContentID(),
                                            contentObject.getOriginatorID(),
                                            contentObject.getSite(),
                                            contentObject
                                                    .getSequenceNumberString(),
                                            new Boolean(contentObject
                                                    .isCompressed()),
                                            contentObject.getModifiedTimeString()});
                        }
                    } else {
                        // A false result from either enqueue call is reported as a full queue, and
                        // none of the counters change.
                        this.setResponse(response, SERVER_BUSY_QUEUE_FULL);
                    }

                } catch (UnknownTargetException exception) {
                    // The exception carries the names that did not match a target; they are joined
                    // with "," for the bad-request response.
                    List missingTargets = exception.getTargets();
                    String targetsAsString = StringUtils
                            .convertIterableToString(missingTargets.iterator(),
                                    ",");
                    this.setResponse(response,
                            BAD_REQUEST_INVALID_TARGETS,
                            targetsAsString);
                    logger.log(Level.FINE,
                            StringUtils.format(
                                    "The specified target(s) did not exist: {0}.",
                                    targetsAsString), exception);

                }
            }
        } else {
            // Any content sent after destroyPluggable has begun is refused without being numbered
            // or examined.
            this.setResponse(response, SHUTDOWN_IN_PROGRESS);
        }
    }
    
    /**
     * Stores the current time as a decimal string of milliseconds since the epoch, in the same
     * field the Modified-Time header fills.
     */
    private final void setModifiedTimeToCurrent(final DistributableContentObject contentObject) {
        contentObject.setModifiedTimeString(Long.toString(System.currentTimeMillis()));  
    }

    /**
     * Delegates directly to the handler for its queue status text.
     */
    protected String getQueueInfo() {
        return this.distributionHandler.getQueueStatus();
    }
}
