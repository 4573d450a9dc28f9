package com.ibm.events.bnimble.plugin.deletetool;

import com.ibm.events.bnimble.common.Directives;
import com.ibm.events.bnimble.common.Headers;
import com.ibm.events.bnimble.common.LogMessages;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.common.URLEncoderDecoder;
import com.ibm.events.bnimble.plugin.generic.GenericPluggable;
import com.ibm.events.gaf.io.LibPathNotSetException;
import com.ibm.events.gaf.io.LinkCheck;
import com.ibm.events.gaf.io.XMLOutputStream;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringTokenData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Special version of bNimble List Files for use with the Deletion Tool.
 * 
 * Can read and parse XML output.
 * 
 * v 1.0.3.2
 */
public final class ListFiles
extends GenericPluggable
implements HttpHandler, LogMessages, Headers, Responses, Directives {

	/**
	 * The version of this product.
	 */
	private static final String VERSION = "bNimble List Files version 1.0.3.2";

	/**
	 * Queue information string that is returned when there is no queue.
	 */
	private static final String QUEUE_INFORMATION_STRING =
		"No Queue Information Available";

	/**
	 * This classes name.
	 */
	private static final String THIS_CLASS_NAME = "ListFiles";

	/**
	 * The Logger for this class.
	 */
	static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.deletetool.ListFiles");

	/**
	 * The File reference to the HTTP document root.
	 */
	protected File documentRootPath;

	/**
	 * The String holding the path to the HTTP document root.
	 */
	private String documentRootPathString;

	/**
	 * The String holding the canonical path to the HTTP document root.
	 */
	private String canonicalDocumentRootPathString;

	/**
	 * The object used to determine if a file exists and is a link.
	 */
	private LinkCheck linkCheck;

	/**
	 * The charcter encoding scheme used when communicating with Client.
	 */
	private static final String ENCODING_SCHEME = "UTF-8";

	/**
	 * The XML attribute indicating the file description sent by the client.
	 */
	private static final String REFERENCE_ATTRIBUTE = "reference-file";

	/**
	 * The XML attribute indicating if the requested file exists.
	 */
	private static final String EXISTS_ATTRIBUTE = "exists";

	/**
	 * The XML attribute indicating if the requested file is writable.
	 */
	private static final String CAN_WRITE_ATTRIBUTE = "isWritable";

	/**
	 * The XML error tag.
	 */
	private static final String ERROR_TAG = "error";

	/**
	 * The XML attribute in which the file type is sent.
	 */
	private static final String FILE_TYPE_ATTRIBUTE = "file-type";

	/**
	 * The XML String value signifying that a file is a normal file.
	 */
	private static final String FILE = "file";

	/**
	 * The XML String value signifying that a file is a symbolic link.
	 */
	private static final String SYMLINK = "symbolic link";

	/**
	 * The XML String value signifying that a file is not a file, symlink or a
	 * directory (yeah, what else could it be?).
	 */
	private static final String UNKNOWN = "unknown";

	/**
	 * The XML file tag.
	 */
	private static final String FILE_TAG = "file";

	/**
	 * The XML value signifying that a file is actually a directory.
	 */
	private static final String DIRECTORY = "directory";

	/**
	 * The attribute for a directory indicating if it contains subdirs.
	 * only used when listing files.
	 */
	private static final String CONTAINS_SUBDIRS_ATTRIBUTE = "contains-subdirs";

	/**
	 * Attribute saying whether ancestor directory contains symlinks
	 */
	private static final String PATH_CONTAINS_SYMLINKS_ATTRIBUTE = "path-contains-symlinks";

	/**
	 * The number of files listed.
	 */
	private volatile long filesListed = 0;

	/**
	 * The number of files that could not be listed.
	 */
	private volatile long errors = 0;

	/**
	 * The String buffer holding the configuration information.
	 */
	private String configurationInformation;

	/**
	 * The Parser Factory.
	 */
	private SAXParserFactory factory;

	/**
	 * The log identifier of this class.
	 */
	private static final String LOG_ID = "ListFiles";

	/**
	 * Creates a new instance of the ListFiles Service.
	 */
	public ListFiles() {
		super(VERSION, THIS_CLASS_NAME);
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
		}
	}

	protected String getQueueInfo() {
		return QUEUE_INFORMATION_STRING;
	}

	public String getStatsInfo() {
		StringBuffer statsString = new StringBuffer();
		statsString.append("Files Listed: ");
		statsString.append(filesListed);
		statsString.append("\n");

		statsString.append("Errors: ");
		statsString.append(errors);
		statsString.append("\n");

		return statsString.toString();
	}

	protected String getConfigInfo() {
		return configurationInformation;
	}

	public String getPluggableInfo() {
		return new StringBuffer(String.valueOf(getLogId())).append(" bNimble").toString();
	}

	public void initializePluggable(PluggableConfig config)
	throws PluggableException {
		// Order matters: the null test must precede any call on documentRootPath, and each later
		// test assumes the earlier ones passed.
		if (documentRootPath == null) {
			throw new PluggableException(config, "Document Root must be set");
		} else if (!documentRootPath.exists()) {
			throw new PluggableException(config, "Document Root must exist");
		} else if (!documentRootPath.canRead()) {
			throw new PluggableException(config, "Document Root must be a Readable");
		} else if (!documentRootPath.isDirectory()) {
			throw new PluggableException(config, "Document Root must be a Directory");
		}

		documentRootPathString = documentRootPath.getPath();
		try {
			// The canonical root is kept so pathContainsLinks can recognise the root even when it
			// is reached through a link or a relative path.
			canonicalDocumentRootPathString = documentRootPath.getCanonicalPath();
		} catch (IOException exception) {
			throw new PluggableException(exception.getMessage());
		}

		try {
			linkCheck = new LinkCheck();
		} catch (LibPathNotSetException exception) {
			PluggableException pluggableException =
				new PluggableException(
						config,
						StringUtils.format("{0} must be specified and valid.", "Native-Symlink-Library"));
			logger.throwing(THIS_CLASS_NAME, "initializePluggable", pluggableException);
			throw pluggableException;
		}

		// Entity and external DTD loading are turned off on the shared factory before any parser
		// is built, so every parser from doPost inherits it. If a feature is unsupported, only a
		// warning is logged and parsing still goes ahead.
		factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs from client supplied XML
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException exception) {
			logger.log(Level.WARNING, "Could not disable external entities on XML Parser: {0}", exception.getMessage());
		} catch (SAXException exception) {
			logger.log(Level.WARNING, "Could not disable external entities on XML Parser: {0}", exception.getMessage());
		}

		StringBuffer configBuffer = new StringBuffer();
		try {
			configBuffer.append("Document Root: ");
			configBuffer.append(documentRootPath.getCanonicalPath());
			configBuffer.append("\n");
		} catch (IOException exception) {
			// this should never happen as if it wasn't canonicalizable it
			// wouldn't have been set as a document root at this point.
			throw new PluggableException(exception.getMessage());
		}
		configurationInformation = configBuffer.toString();
	}

	protected String getNameAndVersion() {
		return VERSION;
	}

	protected void destroyPluggable() {}

	public void setConfigurationTokens(Map tokens) {
		// Inherited tokens are registered first; the two tokens below are then added to the same
		// map.
		super.setConfigTokens(tokens);

		tokens.put("Document-Root", new StringTokenData() {
			protected boolean setValue(String value) {
				// Only the File is stored here; it is validated later in initializePluggable.
				documentRootPath = new File(value);
				return true;
			}
		});
		// the native symlink library used by LinkCheck.
		tokens.put("Native-Symlink-Library", new StringTokenData() {
			protected boolean setValue(String value) {
				// This is a JVM-wide system property, so it is seen by everything in the process
				// that reads it, not only this instance.
				System.setProperty("gaf.symlink.lib", new File(value).getAbsolutePath());
				return true;
			}
		});
	}

	public void doPost(HttpDaemonRequest request, HttpDaemonResponse response) {
		String expectedLengthString = request.getHeader("Content-Length");
		if (expectedLengthString == null) {
			setResponse(response, LENGTH_REQUIRED);
		} else {
			try {
				// A non-numeric value throws NumberFormatException and is answered as a malformed
				// header below.
				int expectedLength = Integer.parseInt(expectedLengthString);
				byte[] content = request.getContent();
				// A request with no body is answered before any output stream is opened.
				if (content == null) {
					setResponse(response, BAD_REQUEST_NO_CONTENT);
				} else {
					// compare length of request content with bytes read
					// to ensure incoming message is complete.
					if (content.length == expectedLength) {

						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, "Request content:\n {0}", new String(content));
						}

						// completed list of file information to send to request
						// initiator.
						XMLOutputStream xmlOutputStream = null;

						// open up a stream to send information back in fragments...
						try {
							// The header and opening FileList tag go out before parsing, and
							// closeTag is reached only if the whole parse succeeds. Any exception
							// leaves FileList open and is only logged, with no error status set on
							// this path.
							xmlOutputStream = new XMLOutputStream(new BufferedOutputStream(response.getDirectOutputStream()));
							xmlOutputStream.writeXMLHeader();
							xmlOutputStream.openTag("FileList");

							// A new parser is made per request from the shared factory, since one
							// SAXParser must not be used by two requests at once.
							SAXParser parser = factory.newSAXParser();

							ListFilesDocumentHandler documentHandler = new ListFilesDocumentHandler(xmlOutputStream);
							// Results are written element by element while parsing, so entries
							// before a parse error have already been sent.
							parser.parse(new ByteArrayInputStream(content), documentHandler);
							xmlOutputStream.closeTag("FileList");

						} catch (ParserConfigurationException exception) {
							logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage());
							logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", exception);
						} catch (SAXException exception) {
							logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage());
							logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", exception);
						} catch (IOException exception) {
							logger.log(Level.SEVERE, "Error {0} occurred during an Input/Output operation on stream: {1}.",
									new Object[] { exception.getMessage(), "Server Input Stream" });
							logger.log(Level.FINE, "Exception occurred during an IOStream operation.", exception);
						} finally {
							// The stream is null only if opening it failed, in which case there is
							// nothing to close.
							if (xmlOutputStream != null) {
								// close the XMLOutputStream.
								try {
									xmlOutputStream.close();
								} catch (IOException exception) {
									logger.log(Level.SEVERE, "Error occurred while closing stream: {0}.", "OutputStream to Client.");
									logger.log(Level.FINE, "Exception occurred while closing an IO stream.", exception);
								}
							}
						}
					} else {
						// content provided does not match the specified
						// Content-Length
						setResponse(response, BAD_REQUEST_HEADER_VALUE_MISMATCH, "Content-Length");
						logger.log(Level.FINE, "Header {0} contained a value of {1}. Request contained a value of {2}.", new Object[] {
								"Content-Length", expectedLengthString, new Integer(content.length) });
					}
				}
			} catch (NumberFormatException exception) {
				setResponse(response, BAD_REQUEST_MALFORMED_HEADER_VALUE, "Content-Length", expectedLengthString);
				logger.log(Level.FINE, "Error parsing response header.", exception);
			}
		}
	}

	/**
	 * Lists the given Directory and if recurse is set all directories beneath
	 * it.
	 * 
	 * @param directoryName
	 *            The directory to list (which was provided by the client.
	 * @param recurse
	 *            indicates whether ListFiles should also list the contents of
	 *            the subdirectories of the passed in directory.
	 * @param reference
	 *            A String specifying the requested file
	 * @param xmlOutputStream
	 *            The XMLOutputStream to write XML output to.
	 * @throws IOException
	 *             if an IO Error occurs while listing the file information.
	 */
	final void listDirectory(String directoryName, boolean recurse, String reference, XMLOutputStream xmlOutputStream)
	throws IOException {

		StringBuffer logBuffer = new StringBuffer();

		logBuffer.append("Listing directory: ");
		logBuffer.append(directoryName);
		logBuffer.append(" ");

		// The check runs on the raw client name before it is joined to the root.
		if (!isWithinDocumentRoot(directoryName)) {
			synchronized (this) { errors++; }
			xmlOutputStream.writeElement(ERROR_TAG, new StringBuffer(String.valueOf(directoryName))
					.append(" is outside the document root").toString());
			logBuffer.append("Requested file is outside the document root!, Not listing");
			logger.finest(logBuffer.toString());
			return;
		}

		HashMap attributes = new HashMap();
		// File(parent, child) resolves even a name with a leading separator beneath the root.
		File directory = new File(documentRootPath, directoryName);

		attributes.put(REFERENCE_ATTRIBUTE, reference);

		logBuffer.append("Reference: ");
		logBuffer.append(reference);
		logBuffer.append(" ");

		logBuffer.append("Exists: ");
		logBuffer.append(Boolean.toString(directory.exists()));
		logBuffer.append(" ");

		if (directory.isDirectory()) {
			// Only the requested directory is rejected as a link here; its entries are
			// link-checked in listDirectoryContents.
			if (!linkCheck.isLink(directory)) {
				logBuffer.append("Requested file meets requirements, listing directory");
				logger.finest(logBuffer.toString());
				// The directory's own element is written before any of its contents.
				listFile(directory, xmlOutputStream, reference);
				listDirectoryContents(directory, recurse, reference, xmlOutputStream);
			} else {
				// directory is a symlink!  Bad directory!
				synchronized (this) { errors++; }
				xmlOutputStream.writeElement(ERROR_TAG, new StringBuffer(String.valueOf(
						removeDocRoot(directory.getAbsolutePath()))).append(" is a symbolic link")
						.toString());
				logBuffer.append("Requested file is a symlink!, Not listing");
				logger.finest(logBuffer.toString());
			}
		} else {
			synchronized (this) { errors++; }
			xmlOutputStream.writeElement(ERROR_TAG, new StringBuffer(String.valueOf(
					removeDocRoot(directory.getAbsolutePath()))).append(" is not a directory")
					.toString());
			logBuffer.append("Requested file is NOT a directory!, Not listing");
			logger.finest(logBuffer.toString());
		}
	}

	/**
	 * This method does the actual listing of an individual file or directory
	 * (not a recursive listing just a single file/directory).
	 * 
	 * @param file
	 *            The file to list.
	 * @param xmlOutputStream
	 *            the xmlOutputStream that the file information is written to.
	 * @param reference
	 *            The file description provided by the client.
	 * @throws IOException
	 *             if IO Errors occur while listing the file.
	 * @throws UnsupportedEncodingException
	 *             if an invalid characterencoding scheme is set in the
	 *             xmlOutputstream.
	 */
	private final void listFile(File file, XMLOutputStream xmlOutputStream, String reference)
	throws IOException, UnsupportedEncodingException {
		StringBuffer logBuffer = new StringBuffer();
		HashMap attributes = new HashMap();
		String filename = file.getPath();
		logBuffer.append("Listing file: ");
		logBuffer.append(filename);
		logBuffer.append(" ");

		// The file was built from documentRootPath, so its getPath starts with the same root
		// string. With root "/srv/www" and file "/srv/www/a/b.html" this gives "/a/b.html".
		String filenameNoRoot = removeDocRoot(filename);
		// Names are sent URL-encoded, matching the UTF-8 URL decoding the handler applies to
		// incoming names.
		String encodedFilename = URLEncoderDecoder.encode(filenameNoRoot);
		logBuffer.append("Encoded as: ");
		logBuffer.append(encodedFilename);
		logBuffer.append(" ");

		// returns false for a non existing link
		boolean exists = file.exists();
		logBuffer.append("Exists: ");
		logBuffer.append(Boolean.toString(exists));
		logBuffer.append(" ");

		logBuffer.append("Reference: ");
		logBuffer.append(reference);
		logBuffer.append(" ");

		attributes.put(EXISTS_ATTRIBUTE, Boolean.toString(exists));
		attributes.put(REFERENCE_ATTRIBUTE, reference);

		String fileType = getFileType(file);
		attributes.put(FILE_TYPE_ATTRIBUTE, fileType);

		boolean pathContainsLinks = pathContainsLinks(file);

		attributes.put(PATH_CONTAINS_SYMLINKS_ATTRIBUTE, Boolean.toString(pathContainsLinks));

		logBuffer.append("File-Type: ");
		logBuffer.append(fileType);
		logBuffer.append(" ");

		// Subdirectory and writable attributes are added only for existing entries, so a dangling
		// link gets neither.
		if (exists) {
			if (fileType.equals(DIRECTORY)) {
				boolean subdirs = containsSubdirs(file);
				attributes.put(CONTAINS_SUBDIRS_ATTRIBUTE, Boolean.toString(subdirs));

				logBuffer.append("Contains subdirs: ");
				logBuffer.append(Boolean.toString(subdirs));
				logBuffer.append(" ");
			}

			attributes.put(CAN_WRITE_ATTRIBUTE, Boolean.toString(file.canWrite()));
			logBuffer.append("Can Write: ");
			logBuffer.append(Boolean.toString(file.canWrite()));
			logBuffer.append("\n");
		}

		xmlOutputStream.writeElement(FILE_TAG, attributes, encodedFilename);
		synchronized (this) { filesListed++; }

		logger.finest(logBuffer.toString());
	}

	/**
	 * Determines whether the given diectory contains subdirectories.
	 * 
	 * @param directory
	 *            the directory to check
	 * @return true if the directory contains subdirs, false otherwise.
	 */
	private final boolean containsSubdirs(File directory) {
		// get the list of files...
		File[] files = directory.listFiles();

		// if files does not equal null. (it will if
		// the directory could not be listed) parse for direcory with
		// isDirectory method.
		if (files != null) {
			// Returns at the first hit. isDirectory follows links, so a link to a directory counts
			// as a subdirectory. An unlistable directory reports false.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					// we have a directory so return true;
					return true;
				}
			}

			// no subdirectory found return false;
			return false;

		} else {
			// directory could not be listed. return false;
			return false;
		}
	}

	/**
	 * Lists the file info for the single file, not the contents of the
	 * directory
	 * 
	 * @param filename
	 *            The file to list.
	 * @param xmlOutputStream
	 *            The XMLOutputStream to write XML Output to.
	 * @param reference
	 *            The identifier for the file as sent by the client.
	 * @throws IOException
	 *             If an IO error occurs while sending the file information.
	 */
	final void listFile(String filename, XMLOutputStream xmlOutputStream, String reference)
	throws IOException {
		// Plain file requests get the same ".." check as directory requests before being joined to
		// the root.
		if (!isWithinDocumentRoot(filename)) {
			synchronized (this) { errors++; }
			xmlOutputStream.writeElement(ERROR_TAG, new StringBuffer(String.valueOf(filename))
					.append(" is outside the document root").toString());
			logger.finest(new StringBuffer("Requested file ").append(filename)
					.append(" is outside the document root, Not listing").toString());
			return;
		}
		File file = new File(documentRootPath, filename);
		listFile(file, xmlOutputStream, reference);
	}

	/**
	 * Determines whether the given path, relative to the document root, stays
	 * beneath the document root, that is it contains no parent directory
	 * ("..") components.
	 * 
	 * @param filename
	 *            The path relative to the document root.
	 * @return true if the path contains no parent directory components.
	 */
	private boolean isWithinDocumentRoot(String filename) {
		if (filename == null) {
			return false;
		}
		// Both '/' and the platform separator split components, and only a whole ".." component is
		// refused. "a/../b" gives false, "a..b" gives true, and "" gives true and names the root
		// itself. A null name is always refused.
		StringTokenizer tokens = new StringTokenizer(filename, "/" + File.separatorChar);
		while (tokens.hasMoreTokens()) {
			if (tokens.nextToken().equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determine whether any of the folders in the given file's path name are
	 * symlinks. Does not check root folder, but does include parent of the given file. 
	 * 
	 * @param file	path name to check
	 * @return	true if any of the folders in the path name are links
	 * @throws IOException In case of an IO Error
	 */
	protected boolean pathContainsLinks(File file) throws IOException {
		// Walks up from the parent until a folder's canonical path equals the canonical root,
		// which is never link-checked. With root /srv/www, /srv/www/a/b/c.txt checks /srv/www/a/b,
		// then /srv/www/a, then stops. Parents that do not exist are skipped. Reaching the top of
		// the file system without meeting the root gives false.
		File parentFile = file.getParentFile();
		while (parentFile != null) {
			if (parentFile.exists()) {
				if (parentFile.getCanonicalPath().equals(canonicalDocumentRootPathString)) { // Don't check file root -- could be link

					// All parent folders not links.
					return false;
				} else {
					if (linkCheck.isLink(parentFile)) { // Found a link in path...
						return true;
					}
				}
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}

	/**
	 * Determines the file type of the passed in file. Returns String
	 * representation, see top of file for String constants.
	 * 
	 * @param file
	 *            The file to determine the type of.
	 * @return The String representation of the file's type.
	 */
	private final String getFileType(File file) {
		String fileType;
		try {
			// first, is it a link?
			if (linkCheck.isLink(file)) {
				fileType = SYMLINK;
			} else
			// second, check if its a directory
			if (file.isDirectory()) {
				fileType = DIRECTORY;
			} else
			// is it a file?
			if (file.isFile()) {
				fileType = FILE;
			} else {
				// what is it?
				fileType = UNKNOWN;
			}
		} catch (IOException exception) {
			// somethings wrong!
			fileType = UNKNOWN;
		}

		return fileType;
	}

	/**
	 * Lists the given directory and its contents
	 * 
	 * @param directory
	 *            The directory and its contents to list.
	 * @param recurse
	 *            Whether or not to list subdirectories if there are any.
	 * @param xmlOutputStream
	 *            The xmlOutputStream to write the output to.
	 * @param reference
	 *            The identifier for the file as it was sent by the client
	 * @throws IOException
	 *             If any error occurs while sending the file information.
	 */
	private final void listDirectoryContents(File directory, boolean recurse, String reference, XMLOutputStream xmlOutputStream)
	throws IOException {
		// get the list for this directory.
		File[] files = directory.listFiles();
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("Listing directory contents: ");
		logBuffer.append(directory.getPath());
		logBuffer.append(" ");

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				logBuffer.append("Considering file: ");
				logBuffer.append(file.getPath());
				logBuffer.append(" ");

				// recurse into the subdirectories if requested
				if (recurse && file.isDirectory()) {

					logBuffer.append("which is a directory.  ");

					if (!linkCheck.isLink(file)) {
						logBuffer.append("and not a symlink, listing contents of directory.");
						logger.finest(logBuffer.toString());
						// There is no depth limit; depth is bounded only by the tree below the
						// requested directory.
						listDirectoryContents(file, recurse, reference, xmlOutputStream);
					} else {
						logBuffer.append("but sadly it is a symlink, NOT listing contents of directory.");
						logger.finest(logBuffer.toString());
					}
				}
				// now list the file itself.
				listFile(file, xmlOutputStream, reference);
			}
		}
	}

	/**
	 * Remove the document root (if there is one) from the beginning of input
	 * file path.
	 * <ul>
	 * <li>/usr/java142/lib/tools.jar as input with /usr/java142 as the
	 * documentRoot would return: /lib/tools.jar <br>
	 * It would only remove the first occurence of Doc Root.</li>
	 * </ul>
	 * 
	 * @param filePath
	 *            The path to remove doc root from. This probably should
	 *            translate into canonicalized path before checking root.
	 * @return the path without the doc root.
	 */
	private final String removeDocRoot(String filePath) {
		// Only a prefix at index 0 is removed. "/srv/www/x" becomes "/x" under root "/srv/www",
		// while "/tmp/srv/www/x" is returned unchanged.
		int indexOfRoot = filePath.indexOf(documentRootPathString);
		// We only care if the root is at the beginning of the string.
		if (indexOfRoot == 0) {
			return filePath.substring(documentRootPathString.length());
		} else {
			return filePath;
		}
	}

	/**
	 * SAX handler that answers each file element of the request as it ends, writing results
	 * straight into the response stream.
	 */
	class ListFilesDocumentHandler extends DefaultHandler {

		/**
		 * The current StringBuffer which is updated with every call to
		 * characters where it is not ignorable white space.
		 */
		private final StringBuffer currentElement = new StringBuffer();

		/**
		 * The xml output stream.
		 */
		private final XMLOutputStream xmlOutputStream;

		/**
		 * The saxparser attributes from the startElement methood.
		 */
		private Attributes attributes;

		/**
		 * Creates a new ListFilesDocumentHandler
		 * @param xmlOutputStream the steram to write to.
		 */
		public ListFilesDocumentHandler(XMLOutputStream xmlOutputStream) {
			this.xmlOutputStream = xmlOutputStream;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			// clear the string Buffer for the next element.
			currentElement.delete(0, currentElement.length());

			// pull out the attributes in case it is a file request; the parser reuses its object
			this.attributes = new AttributesImpl(attributes);
		}

		public void characters(char[] ch, int start, int length) {
			currentElement.append(ch, start, length);
		}

		public void endElement(String namespaceURI, String localName, String qName) {
			try {
				// this is the only element we are going to process
				if (qName.equalsIgnoreCase(FILE_TAG)) {
					String encodedFilename = currentElement.toString();
					// URLDecoder also turns '+' into a space, so "a%20b+c" becomes "a b c".
					String filename;
					try {
						filename = URLDecoder.decode(encodedFilename, ENCODING_SCHEME);
					} catch (IllegalArgumentException exception) {
						synchronized (ListFiles.this) { errors++; }
						xmlOutputStream.writeElement(ERROR_TAG, new StringBuffer(String.valueOf(encodedFilename))
								.append(" is not a valid encoded name").toString());
						logger.log(Level.FINE, "Could not decode file name from XML input.", exception);
						return;
					}
					String fileType = attributes.getValue(FILE_TYPE_ATTRIBUTE);

					// The file-type attribute decides the branch. A missing attribute or any value
					// other than directory or file is only logged and produces no output.
					if (fileType != null && fileType.equalsIgnoreCase(DIRECTORY)) {
						// check to see if the recurse flag is set.
						String recurseString = attributes.getValue("recurse");

						boolean recurse;
						// Only the value "true", in any case, enables recursion; a missing or
						// other value means no recursion.
						if (recurseString == null || !recurseString.equalsIgnoreCase("true")) {
							recurse = false;
						} else {
							recurse = true;
						}

						logger.finest(
								new StringBuffer(String.valueOf(filename)).append(" parsed from XML Input as type directory with recurse value:")
								.append(recurse).append(".")
								.toString());
						// The decoded name doubles as the reference, so the reference attribute
						// echoes the decoded name, not the encoded text.
						listDirectory(filename, recurse, filename, xmlOutputStream);
					} else if (fileType != null && fileType.equalsIgnoreCase(FILE)) {
						logger.finest(
								new StringBuffer(String.valueOf(filename)).append(" parsed from XML Input as type file.")
								.toString());
						listFile(filename, xmlOutputStream, filename);
					} else {
						// unknown file type, not a directory or file...
						// do nothing.
						logger.finest("Received an unknown filetype from XML input.");
					}
				}
			} catch (IOException exception) {
				// An IOException for one element is logged and the parse continues with the next
				// element.
				log(
					new StringBuffer("Error sending information to client: ")
						.append(exception.getMessage())
						.toString());
				exception.printStackTrace();
			}
		}
	}
}
