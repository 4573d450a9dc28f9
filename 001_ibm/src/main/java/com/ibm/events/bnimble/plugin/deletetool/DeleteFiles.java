package com.ibm.events.bnimble.plugin.deletetool;

import com.ibm.events.bnimble.common.Directives;
import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.common.URLEncoderDecoder;
import com.ibm.events.bnimble.plugin.generic.GenericPluggable;
import com.ibm.events.gaf.io.LibPathNotSetException;
import com.ibm.events.gaf.io.LinkCheck;
import com.ibm.events.gaf.io.XMLOutputStream;
import com.ibm.events.gaf.util.Base64;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives HTTP POST requests naming files to be deleted. Backs up such files into a backup directory prior to
 * deletion.
 * 
 * <b>HTTP Methods</b> <blockquote>POST:<br>
 * Lists the files to be deleted. Responds with an entry for each listed file giving its type and the result of the
 * backup and delete. Requires the <code>Content-Length</code> header to be specified and to match the length of the
 * content.</blockquote>
 */
public final class DeleteFiles extends GenericPluggable implements HttpHandler, DeleteFileslLogMessages, Responses, Headers, Directives {

    // Tokens
    private static final String BACKUP_ROOT_DIRECTIVE = "Backup-Root"; //$NON-NLS-1$
    private static final String EXCLUDED_PATHS_DIRECTIVE = "Excluded-Paths"; //$NON-NLS-1$

    // Class/Plug-In names
    private static final String THIS_CLASS_NAME = "DeleteFiles"; //$NON-NLS-1$

    // Log Class
    static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.deletetool.DeleteFiles"); //$NON-NLS-1$

    // Versioning
    private static final String VERSION = "bNimble DeleteFiles version 1.1.1.1"; //$NON-NLS-1$

    // Misc
    private static final String QUEUE_INFORMATION_STRING = "No Queue Information Available"; //$NON-NLS-1$
    private static final String AUTHENTICATION_HEADER = "Authorization"; //$NON-NLS-1$

    // Parsing and Decoding Stuff
    private SAXParserFactory factory;
    private static final String ENCODING_SCHEME = "UTF-8"; //$NON-NlS-1$
    private LinkCheck linkCheck;

    // File Roots
    File documentRootPath;
    File backupRootPath;
    private String documentRootPathString;

    // Excluded Paths
    String[] excludedPaths = new String[0];

    // Backup Time Stamp Format
    private final SimpleDateFormat backupTimeStampFormat;

    // XML Information
    public static final String FILE_TYPE_ATTRIBUTE = "file-type"; //$NON-NLS-1$
    private static final String DELETE_SUCCESS_ATTRIBUTE = "delete-success"; //$NON-NLS-1$
    private static final String BACKUP_SUCCESS_ATTRIBUTE = "backup-success"; //$NON-NLS-1$
    private static final String DELETE_FAILURE_REASON_ATTRIBUTE = "delete-failure-reason"; //$NON-NLS-1$
    private static final String BACKUP_FAILURE_REASON_ATTRIBUTE = "backup-failure-reason"; //$NON-NLS-1$
    private static final String FILE_TAG = "file"; //$NON-NLS-1$
    private static final String RESULTS_TAG = "results"; //$NON-NLS-1$
    private static final String FILE = "file"; //$NON-NLS-1$
    private static final String DIRECTORY = "directory"; //$NON-NLS-1$
    private static final String SYMLINK = "symbolic link"; //$NON-NLS-1$
    private static final String UNKNOWN = "unknown"; //$NON-NLS-1$

    // Statistics Information
    private volatile long filesDeleted = 0;
    /**
     * Both counters are only ever raised by the record methods and are read by getStatsInfo.
     */
    private volatile long errors = 0;

    // Reportable Config Info
    private String configurationInformation;

    // Localized Message Utility
    private static final String LOG_ID = null;

    /**
     * Returns queue information
     * 
     * @return the queue information as a string
     */
    protected String getQueueInfo() {
        return QUEUE_INFORMATION_STRING;
    }

    /**
     * @{inheritDoc}
     */
    public String getStatsInfo() {
        StringBuffer statsString = new StringBuffer();
        statsString.append("Files Deleted: "); //$NON-NLS-1$
        statsString.append(filesDeleted);
        statsString.append("\n"); //$NON-NLS-1$
        statsString.append("Errors: "); //$NON-NLS-1$
        statsString.append(errors);
        statsString.append("\n"); //$NON-NLS-1$
        return statsString.toString();
    }

    /**
     * @{inheritDoc}
     */
    protected String getConfigInfo() {
        return configurationInformation;
    }

    /**
     * Retrieves information about the Pluggable, including its name and version.
     * 
     * @return the name and version of the Pluggable followed by the component name.
     */
    public String getPluggableInfo() {
        return new StringBuffer(String.valueOf(getLogId())).append(" bNimble").toString(); //$NON-NLS-1$
    }

    /**
     * Checks for a link first, because isDirectory and isFile follow links and would report a link
     * by its target's type.
     */
    private final String getFileType(File file) {
        try {
            if (linkCheck.isLink(file)) {
                return SYMLINK;
            } else if (file.isDirectory()) {
                return DIRECTORY;
            } else if (file.isFile()) {
                return FILE;
            } else {
                return UNKNOWN;
            }
        } catch (IOException exception) {
            return UNKNOWN;
        }
    }

    public DeleteFiles() {
        super(VERSION, LOG_ID);
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
        // Initialize the time stamp format
        backupTimeStampFormat = new SimpleDateFormat("MdyyHmsS"); //$NON-NLS-1$

        // Create the factory for creating XML Parsers
        factory = SAXParserFactory.newInstance();

        // Keep the parser from resolving external entities in request content
        try {
            // If the parser rejects any of these features, the exception is swallowed and the
            // factory is still used with its defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        } catch (ParserConfigurationException exception) {
            // Feature not supported by this parser implementation
        } catch (SAXException exception) {
            // Feature not recognized or not supported by this parser implementation
        }

        // Trace logging
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(THIS_CLASS_NAME, "initializePluggable"); //$NON-NLS-1$
        }
    }

    /**
     * @{inheritDoc}
     */
    public void initializePluggable(PluggableConfig config) throws PluggableException {
        // Document Root must be set
        if (documentRootPath == null) {
            throw new PluggableException(config, "Document Root must be set"); //$NON-NLS-1$
        }

        // Document Root must exist
        if (!documentRootPath.exists()) {
            throw new PluggableException(config, "Document Root must exist"); //$NON-NLS-1$
        }

        // Document Root must be readable
        if (!documentRootPath.canRead()) {
            throw new PluggableException(config, "Document Root must be a Readable"); //$NON-NLS-1$
        }

        // Document Root must be writable
        if (!documentRootPath.canWrite()) {
            throw new PluggableException(config, "Document Root must be a Writeable"); //$NON-NLS-1$
        }

        // Document Root must be directory
        if (!documentRootPath.isDirectory()) {
            throw new PluggableException(config, "Document Root must be a Directory"); //$NON-NLS-1$
        }

        // Backup Destination must be set
        if (backupRootPath == null) {
            throw new PluggableException(config, "Backup Root must be set"); //$NON-NLS-1$
        }

        // Backup Destination must exist
        if (!backupRootPath.exists()) {
            throw new PluggableException(config, "Backup Root must exist"); //$NON-NLS-1$
        }

        // Backup Root must be readable
        if (!backupRootPath.canRead()) {
            throw new PluggableException(config, "Backup Root must be a Readable"); //$NON-NLS-1$
        }

        // Backup Root must be writable
        if (!backupRootPath.canWrite()) {
            throw new PluggableException(config, "Backup Root must be a Writeable"); //$NON-NLS-1$
        }

        // Backup Root must be directory
        if (!backupRootPath.isDirectory()) {
            throw new PluggableException(config, "Backup Root must be a Directory"); //$NON-NLS-1$
        }

        // Init link check
        try {
            // LinkCheck depends on the gaf.symlink.lib property, which the Native-Symlink-Library
            // token sets during configuration. That token must therefore be read before
            // initialization.
            linkCheck = new LinkCheck();
        } catch (LibPathNotSetException exception) {
            final PluggableException pluggableException = new PluggableException(config, StringUtils.format(
                    "{0} must be specified and valid.", "Native-Symlink-Library")); //$NON-NLS-1$ //$NON-NLS-2$
            logger.throwing("ListFiles", "initializePluggable", pluggableException);
            throw pluggableException;
        }

        // Cache the document root path used to strip the root from file names
        documentRootPathString = documentRootPath.getPath();

        // Create the configuration information string
        StringBuffer configBuffer = new StringBuffer();
        // Only the document root is reported. The backup root and excluded paths are not part of
        // this string.
        configBuffer.append("Document Root: "); //$NON-NLS-1$
        configBuffer.append(documentRootPath.getAbsolutePath());
        configBuffer.append("\n"); //$NON-NLS-1$
        configurationInformation = configBuffer.toString();
    }

    /**
     * 
     * @{inheritDoc}
     */
    protected String getNameAndVersion() {
        return VERSION;
    }

    /**
     * Shut down the DeleteFiles Pluggable.
     */
    protected void destroyPluggable() {
        logger.log(Level.INFO, "{0} Shutdown started.", getNameAndVersion()); //$NON-NLS-1$
    }

    /**
     * 
     * @{inheritDoc}
     */
    public void setConfigurationTokens(Map tokens) {
        // Put the Base Tokens
        super.setConfigTokens(tokens);

        // Add tokens specific to the DeleteFiles service
        tokens.put("Document-Root", new StringTokenData() { //$NON-NLS-1$
            protected boolean setValue(String value) {
                // Stores the path without checking it; initializePluggable rejects a missing,
                // unreadable, unwritable or non-directory root.
                documentRootPath = new File(value);
                return true;
            }
        });
        tokens.put(BACKUP_ROOT_DIRECTIVE, new StringTokenData() {
            protected boolean setValue(String value) {
                backupRootPath = new File(value);
                return true;
            }
        });
        tokens.put(EXCLUDED_PATHS_DIRECTIVE, new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                // Entries are matched as plain prefixes of each file's canonical path. An entry
                // written in any other form never matches.
                excludedPaths = value;
                return true;
            }
        });

        // Plugin Specific Tokens
        tokens.put("Native-Symlink-Library", new StringTokenData() { //$NON-NLS-1$
            protected boolean setValue(String value) {
                // Sets a JVM-wide system property, so every component in the process sees the same
                // library path.
                System.setProperty("gaf.symlink.lib", value); //$NON-NLS-1$
                return true;
            }
        });
    }

    /**
     * @{inheritDoc}
     */
    public void doPost(HttpDaemonRequest request, HttpDaemonResponse response) {
        // Grab the user used for authentication
        final String authorizationLine = request.getHeader(AUTHENTICATION_HEADER);
        // The credential is whatever follows the first space of the Authorization header. Once
        // decoded, the username is the text before the first colon, so "user:secret" yields
        // "user".
        final String usernamePasswordBase64Encoded = authorizationLine.substring(authorizationLine.indexOf(' ') + 1);
        final String usernameAndPassword = Base64.decode(usernamePasswordBase64Encoded);
        final String username = usernameAndPassword.substring(0, usernameAndPassword.indexOf(':'));

        // Check for the Content-Length header
        final String expectedLengthString = request.getHeader("Content-Length"); //$NON-NLS-1$
        if (expectedLengthString != null) {
            try {
                // The header value must match the actual byte count exactly. A value that is not
                // an integer is reported as a malformed header.
                final int expectedLength = Integer.parseInt(expectedLengthString);
                // Read request content and process
                final byte[] content = request.getContent();
                // The request has content and its Content-Length is valid
                if (content != null) {
                    // But is it the right size?
                    if (content.length == expectedLength) {
                        // All is well, continue
                        XMLOutputStream xmlOutputStream = null;
                        try {
                            // Use XMLOutputStream rather than the basic OutputStream
                            xmlOutputStream = new XMLOutputStream(new BufferedOutputStream(response
                                    .getDirectOutputStream()));
                            // The results element is opened before parsing. Each file element is
                            // then appended as its file is processed, so results stream out while
                            // deletions are still running.
                            xmlOutputStream.writeXMLHeader();
                            xmlOutputStream.openTag(RESULTS_TAG);
                            SAXParser parser = factory.newSAXParser();
                            DeleteFilesDocumentHandler documentHandler = new DeleteFilesDocumentHandler(xmlOutputStream, username);

                            // Deletions happen inside the parse callbacks, so files listed before
                            // a parse error have already been backed up and deleted.
                            parser.parse(new ByteArrayInputStream(content), documentHandler);
                            xmlOutputStream.closeTag(RESULTS_TAG);
                        } catch (ParserConfigurationException exception) {
                            logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", //$NON-NLS-1$
                                    exception.getMessage());
                            logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", //$NON-NLS-1$
                                    exception);
                        } catch (SAXException exception) {
                            logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", //$NON-NLS-1$
                                    exception.getMessage());
                            logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", //$NON-NLS-1$
                                    exception);
                        } catch (IOException exception) {
                            logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.", //$NON-NLS-1$
                                    new Object[] { exception.getMessage(), "Server Input Stream" }); //$NON-NLS-1$
                            logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception); //$NON-NLS-1$
                        } finally {
                            // Clean up by closing the output stream
                            if (xmlOutputStream != null) {
                                try {
                                    xmlOutputStream.close();
                                } catch (IOException exception) {
                                    logger.log(Level.SEVERE, "Error occurred while closing stream: {0}."); //$NON-NLS-1$
                                    logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception); //$NON-NLS-1$
                                }
                            }
                        }
                    } else {
                        // Content-Lengths didn't match
                        setResponse(response, BAD_REQUEST_HEADER_VALUE_MISMATCH, "Content-Length"); //$NON-NLS-1$
                        logger.log(Level.FINE, "Header {0} contained a value of {1}. Request contained a value of {2}.", //$NON-NLS-1$
                                new Object[] { "Content-Length", expectedLengthString, new Integer(content.length) }); //$NON-NLS-1$
                    }
                } else {
                    // Request contains no content
                    setResponse(response, BAD_REQUEST_NO_CONTENT);
                }
            } catch (NumberFormatException exception) {
                // Content-Length is not an integer
                setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Content-Length", expectedLengthString); //$NON-NLS-1$
                logger.log(Level.FINE, "Error parsing response header.", exception); //$NON-NLS-1$
            }
        } else {
            // No Content-Length header
            setResponse(response, LENGTH_REQUIRED);
        }
    }

    /**
     * Returns true only when the file is safe to delete. Directories and links count as backed up
     * without being copied; a regular file counts only once its copy is complete.
     */
    private final boolean backupFile(File file, HashMap attributes) {
        try {
            // Directories don't need to be backed up, but the usual backup code would pass them
            if (file.isDirectory()) {
                attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "True"); //$NON-NLS-1$
                return true;
            } else if (linkCheck.isLink(file)) {
                // As would links
                attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "True"); //$NON-NLS-1$
                return true;
            }
        } catch (IOException exception) {
            attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
            attributes.put(BACKUP_FAILURE_REASON_ATTRIBUTE, "Unable to determine link status"); //$NON-NLS-1$
            return false;
        }

        // Not a link or a directory, send it to the usual backup method
        boolean backupSuccess = false;
        File backupDestinationFile = getBackupDestinationFile(file);
        // Make sure the parent directory exists
        File parentDirectory = backupDestinationFile.getParentFile();
        // The directory tree is recreated under the backup root as needed, so a relative path like
        // /a/b.html gets an a directory there.
        boolean structureInPlace = parentDirectory.exists();
        if (!structureInPlace) {
            structureInPlace = parentDirectory.mkdirs();
        }
        // Copy the file if the parent exists
        if (structureInPlace) {
            backupSuccess = copyFile(file, backupDestinationFile);
            if (backupSuccess) {
                attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "True"); //$NON-NLS-1$
            } else {
                // Backup failed
                attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
                attributes.put(BACKUP_FAILURE_REASON_ATTRIBUTE, "Unable to copy file"); //$NON-NLS-1$
            }
        } else {
            // Unable to create parent structure
            attributes.put(BACKUP_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
            attributes.put(BACKUP_FAILURE_REASON_ATTRIBUTE, "Unable to create parent directory structure"); //$NON-NLS-1$
        }
        // Return the result of backup
        return backupSuccess;
    }

    /**
     * Returns true only if every byte was copied and both streams closed cleanly.
     */
    private final boolean copyFile(File source, File destination) {
        boolean copySuccessfull = false;

        // Init Streams
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        // Copy file - catch IO exceptions so we can close the streams
        try {
            inputStream = new BufferedInputStream(new FileInputStream(source));
            outputStream = new BufferedOutputStream(new FileOutputStream(destination));

            // Reads until read returns -1; each pass writes only the bytesRead bytes that were
            // actually filled.
            byte[] block = new byte[8032];
            int bytesRead = inputStream.read(block);
            while (bytesRead != -1) {
                outputStream.write(block, 0, bytesRead);
                bytesRead = inputStream.read(block);
            }

            // Copy was successful if all bytes are read and written with no exceptions thrown
            copySuccessfull = true;
        } catch (IOException exception) {
            // A problem occurred copying the file.
            copySuccessfull = false;
        } finally {
            // Finally - so the streams get closed if an exception occurs
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    logger.log(Level.SEVERE, "Error occurred while closing stream: {0}.", "Copy File Input Stream"); //$NON-NLS-1$ //$NON-NLS-2$
                    logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception); //$NON-NLS-1$
                    copySuccessfull = false;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException exception) {
                    logger.log(Level.SEVERE, "Error occurred while closing stream: {0}.", "Copy File Output Stream"); //$NON-NLS-1$ //$NON-NLS-2$
                    logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception); //$NON-NLS-1$
                    // The buffered output stream flushes on close, so a failed close can leave the
                    // copy incomplete. It therefore counts as a failed copy.
                    copySuccessfull = false;
                }
            }
        }

        return copySuccessfull;
    }

    /**
     * Builds the backup path as the file's path below the document root plus a time stamp. For
     * example, with the root at /srv/docs, /srv/docs/a/b.html becomes <backup
     * root>/a/b.html.<stamp>, so repeated deletions of the same name get separate copies.
     */
    private final synchronized File getBackupDestinationFile(File file) {
        String path = file.getAbsolutePath();
        // If the absolute path does not start with the configured root string, the whole path is
        // kept and placed under the backup root.
        String documentRootRemoved = removeDocRoot(path);
        String timeStampedPath = new StringBuffer(documentRootRemoved).append('.').append(
                backupTimeStampFormat.format(new Date())).toString();
        File backupFile = new File(backupRootPath, timeStampedPath);
        return backupFile;
    }

    /**
     * Writes exactly one file element per call, whatever the outcome. Returns true only if the
     * file was both backed up and deleted.
     */
    final boolean deleteFile(File file, XMLOutputStream xmlOutputStream, String username) {
        HashMap attributes = new HashMap();
        boolean deleteSuccess = false;
        boolean backupSuccess = false;
        // Add the file type to attributes
        String fileType = getFileType(file);
        attributes.put(FILE_TYPE_ATTRIBUTE, fileType);
        // The IOException comes from resolving canonical paths in the exclusion check. In that
        // case the element carries only the file type.
        try {
            // Only perform the these operations if the file is not excluded
            if (!isFileExcluded(file)) {
                // Backup file
                backupSuccess = backupFile(file, attributes);
                if (backupSuccess) {
                    // Delete file if backup was successful
                    deleteSuccess = file.delete();
                    // Deletion is attempted only after a successful backup, so every file this
                    // removes has a copy under the backup root.
                    if (deleteSuccess) {
                        // File was deleted successfully
                        attributes.put(DELETE_SUCCESS_ATTRIBUTE, "True"); //$NON-NLS-1$
                        recordFileDeleted(file, username);
                    } else {
                        // File was not deleted
                        attributes.put(DELETE_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
                        attributes.put(DELETE_FAILURE_REASON_ATTRIBUTE, "Unknown"); //$NON-NLS-1$
                        recordErrorDeletingFile(file, username, "Unknown"); //$NON-NLS-1$
                    }
                } else {
                    // The file was not deleted because it could not be backed up.
                    attributes.put(DELETE_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
                    attributes.put(DELETE_FAILURE_REASON_ATTRIBUTE, "Backup failed"); //$NON-NLS-1$
                    recordErrorDeletingFile(file, username, "Backup Failed"); //$NON-NLS-1$
                }
            } else {
                // The file was not delete because it is excluded.
                recordErrorDeletingFile(file, username, "Server Side Exclusion"); //$NON-NLS-1$
                // Server Side Exclusion is the reason for the delete failure
                attributes.put(DELETE_SUCCESS_ATTRIBUTE, "False"); //$NON-NLS-1$
                attributes.put(DELETE_FAILURE_REASON_ATTRIBUTE, "Server Side Exclusion"); //$NON-NLS-1$
            }
        } catch (IOException exception) {
            // The file was not deleted because an exception occurred getting the files canonical path
            recordErrorDeletingFile(file, username, "Exception occurred while getting canonical path for file to delete."); //$NON-NLS-1$
            logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception); //$NON-NLS-1$
            exception.printStackTrace();
        }
        // Send response
        String filenameNoRoot = removeDocRoot(file.getPath());
        // The reported name is relative to the document root and URL-encoded, matching the form
        // the request used.
        try {
            String encodedFilename = URLEncoderDecoder.encode(filenameNoRoot);
            try {
                xmlOutputStream.writeElement(FILE, attributes, encodedFilename);
            } catch (IOException exception) {
                // An IOStream exception occurred
                recordErrorDeletingFile(file, username, "Error writing deletion response to OutputStream."); //$NON-NLS-1$
                logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception); //$NON-NLS-1$
            }
        } catch (UnsupportedEncodingException exception) {
            // An unsupported encoding exception occurred
            recordErrorDeletingFile(file, username, "Exception occurred while encoding filename."); //$NON-NLS-1$
            logger.log(Level.FINE, "Unsupported Encoding.", exception); //$NON-NLS-1$
        }
        if (!deleteSuccess || !backupSuccess) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A file outside the document root always counts as excluded. Otherwise it is excluded when
     * its canonical path starts with any configured prefix, and the search stops at the first
     * match.
     */
    private final boolean isFileExcluded(File file) throws IOException {
        boolean excluded = !isWithinDocumentRoot(file);
        String path = file.getCanonicalPath();
        for (int i = 0; i < excludedPaths.length && !excluded; i++) {
            if (path.startsWith(excludedPaths[i])) {
                excluded = true;
            }
        }
        return excluded;
    }

    /**
     * Decides containment on the resolved parent directory plus the last name. A link placed
     * inside the root therefore counts as inside, even if it points elsewhere.
     */
    private final boolean isWithinDocumentRoot(File file) throws IOException {
        String rootPath = documentRootPath.getCanonicalPath();
        File absoluteFile = file.getAbsoluteFile();
        File parent = absoluteFile.getParentFile();
        String name = absoluteFile.getName();
        String path;
        // A missing parent, or a last name of "", "." or "..", cannot be judged by its own name.
        // In those cases the whole path is resolved instead.
        if (parent == null || name.length() == 0 || name.equals(".") || name.equals("..")) { //$NON-NLS-1$ //$NON-NLS-2$
            path = absoluteFile.getCanonicalPath();
        } else {
            // Resolve the parent only, so a link inside the root is judged by its own location
            path = new File(parent.getCanonicalFile(), name).getPath();
        }
        // The root itself counts as within the root.
        if (path.equals(rootPath)) {
            return true;
        }
        // Requiring the separator stops a sibling like /srv/docs2 from matching the root
        // /srv/docs.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return path.startsWith(rootPrefix);
    }

    private final void recordFileDeleted(File file, String username) {
        synchronized (this) { filesDeleted++; }
        logger.log(Level.INFO, FILE_DELETED_LOG_MESSAGE, new Object[] { file.getAbsolutePath(), username });
    }

    final void recordErrorDeletingFile(File file, String username, String reason) {
        synchronized (this) { errors++; }
        logger.log(Level.SEVERE, ERROR_DELETING_LOG_MESSAGE, new Object[] { file.getAbsolutePath(), username, reason });
    }

    /**
     * Strips the root only when the path starts with it. For example, with the root at /srv/docs,
     * /srv/docs/a.html becomes /a.html; any other path is returned unchanged.
     */
    private final String removeDocRoot(String filePath) {
        int indexOfRoot = filePath.indexOf(documentRootPathString);
        if (indexOfRoot == 0) {
            return filePath.substring(documentRootPathString.length());
        } else {
            return filePath;
        }
    }

    /**
     * Document Handler for interpreting the POST request XML. Inherits from DefaultHandler.
     * 
     * @see org.xml.sax.helpers.DefaultHandler
     */
    class DeleteFilesDocumentHandler extends DefaultHandler {
        /**
         * Collects an element's text across several characters calls, since a parser may deliver
         * it in pieces.
         */
        private final StringBuffer currentElement = new StringBuffer();
        private final String username;
        private final XMLOutputStream xmlOutputStream;

        /**
         * Creates a new DeleteFilesDocumentHandler object.
         * 
         * @param xmlOutputStream the XMLOutputStream to which response data will be written
         * @param username the user requesting the deletions
         */
        public DeleteFilesDocumentHandler(XMLOutputStream xmlOutputStream, String username) {
            this.xmlOutputStream = xmlOutputStream;
            this.username = username;
        }

        /**
         * {@inheritDoc}
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
            // Clearing at every start tag means a file element's text is only what follows its
            // last nested start tag.
            currentElement.delete(0, currentElement.length());
        }

        /**
         * {@inheritDoc}
         */
        public void characters(char[] ch, int start, int length) {
            currentElement.append(ch, start, length);
        }

        /**
         * {@inheritDoc}
         */
        public void endElement(String namespaceURI, String localName, String qualifiedName) {
            // Figure out the tag name, some parsers don't make it available in localName
            String tagName = localName;
            // Tag names are compared case-insensitively, so FILE and File are also handled as file
            // entries.
            if (tagName == null || tagName.equals("")) //$NON-NLS-1$
            {
                tagName = qualifiedName;
            }
            // Handle the element
            if (tagName.equalsIgnoreCase(FILE_TAG)) {
                String encodedFilename = currentElement.toString();
                try {
                    // Decoding turns %XX escapes and '+' into characters, so "a%2Fb+c.html" names
                    // a/b c.html.
                    String filename = URLDecoder.decode(encodedFilename, ENCODING_SCHEME);
                    // The name is resolved against the document root. Paths that escape it are
                    // caught later by the exclusion check, not here.
                    File fileToDelete = new File(documentRootPath, filename);
                    deleteFile(fileToDelete, xmlOutputStream, username);
                } catch (UnsupportedEncodingException exception) {
                    // An unsupported encoding exception occurred trying to delete the file
                    recordErrorDeletingFile(new File(encodedFilename), username, "Unable to URL-Decode filename."); //$NON-NLS-1$
                    logger.log(Level.FINE, "Unsupported Encoding.", exception); //$NON-NLS-1$
                }
            }
        }
    }
}
