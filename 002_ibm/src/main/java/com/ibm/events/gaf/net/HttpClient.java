package com.ibm.events.gaf.net;

import com.ibm.events.gaf.logging.CommonLogMessages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HttpClient class provides a mechanism for users to issue HTTP requests
 * from their applications.  This class supports both "keep-alive" and "one-off"
 * request/response processing.  The following methods result in an HTTP
 * request being sent to the host and its response being processed: doGet,
 * doPost, and doPut.  The status line, the response headers and, when
 * readContent is set, the response content are read before these methods
 * return.
 *
 * The response content can be retrieved as a byte array via
 * getResponseContent.  When readContent is not set, the content can be read
 * directly from the socket stream returned by getResponseStream.
 */
public class HttpClient implements CommonLogMessages, HttpClientLogMessages,
                                   Protocols, Methods, Headers {
    private static final String THIS_CLASS_NAME = "HttpClient";
    private static final Logger logger =
        Logger.getLogger("com.ibm.events.gaf.net." + THIS_CLASS_NAME);

    private static final String CONTENT_LENGTH_HEADER_LOWER_CASE = 
                                "Content-Length".toLowerCase();

    /**
     * Regular expression pattern object which is used to perform HTTP
     * Response Status Line processing.
     */
    private static final Pattern statusLinePattern =
            Pattern.compile("([^ ]+) ([^ ]+) (.*)$");

    /**
     * Match group constants used when processing the response Status Line.
     * see the class statusLinePattern
     */
    private static final int VERSION_GROUP = 1;
    private static final int STATUS_CODE_GROUP = 2;
    private static final int REASON_PHRASE_GROUP = 3;

    /**
     * Buffer Size used when reading HTTP response content of unknown
     * length.
     */
    private static final int BUFFER_SIZE = 32768; // 32 KB

    /**
     * Encoded leading "/" which is stripped from the request path.
     */
    private static final String URL_ENCODED_SLASH = "%2F";

    /**
     * boolean which indicates whether or not KeepAlive should be used 
     * to send requests to the host.
     */
    private boolean keepAlive = false;

    /**
     * URL to which requests will be sent.
     */
    private URL host;

    /**
     * boolean which indicates whether or not the response content should
     * be read and saved.
     */
    private boolean readContent = true;

    /**
     * Socket OutputStream over which requests are sent to the host.
     */
    private OutputStream socketOutputStream = null;

    /**
     * Response InputStream which will be populated with response from
     * following requests.  The user is responsible for issuing another
     * request to cause another response.
     */
    private BufferedInputStream socketInputStream = null;

    /**
     * Buffer for reading content from the HTTP Response content.
     */
    private final byte[] inputBuffer;

    /**
     * If readContent is set to true, the contents of the response
     * are saved into responseContent.
     */
    private byte[] responseContent;


    /**
     * TCP/IP sockets used to create connection with a host.
     */
    private Socket socket;

    /**
     * 180000 ms is 3 minutes per blocking read, and 10000 ms is 10 seconds to connect.
     */
    private final int DEFAULT_SOCKET_OPERATION_TIMEOUT = 180000;
    private final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 10000;
    private int socketOperationTimeout = 
                    DEFAULT_SOCKET_OPERATION_TIMEOUT;
    private int socketConnectTimeout =
                    DEFAULT_SOCKET_CONNECT_TIMEOUT;
    private InetSocketAddress socketAddress;

    /**
     * SocketFactory used to create Sockets.
     */
    private final SocketFactory socketFactory;

    /**
     * Map of String header name keys to String header value objects.
     */
    private final HashMap headers;

    /**
     * Map of String header name keys to String header value objects.  The 
     * header keys are saved as lower case Strings in this map.  This map 
     * should only be used to retrieve the value of HTTP response headers
     * in a case-insensitive manner.
     */
    private final HashMap lowerCaseHeaders;

    /**
     * Most recent reason phrase that was received in an HTTP response.
     */
    private String reasonPhrase;

    /**
     * Flag which indicates whether the Socket connection and its streams
     * should be created or recreated.  Possible reasons for recreating
     * these resources are conversation errors due to incorrect data
     * exchanges, or the reception of an error response (400, 401, ...)
     */
    private boolean socketNeedsReconnect = true;

    /**
     * boolean which indicates whether or not the SSLSocketFactory should
     * be used when creating a connection.
     */
    private boolean useSSL;

    /**
     * If the connection is SSL-enabled, this is the object which will
     * be used to create the Socket over which SSL traffic will be sent. 
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Retrieved from the status line.  This is used to determine whether
     * the connection should be kept alive or not.
     */
    private String serverVersion;


    /**
     * Constructor for the HttpClient class.  This constructor sets the host
     * value to the URL provided.
     * 
     * KeepAlive is assumed to be false.
     *
     * @param url URL value of host with which the HttpClient will be
     *            communicating.
     * @throws UnknownHostException thrown when host resolution of host name
     *                              fails.
     */
    public HttpClient(URL url) throws UnknownHostException {
        this(url, false, true);
    }


    /**
     * Constructor for the HttpClient class.  This constructor sets the host
     * value to the URL provided.  The keepAlive parameter can be used to
     * indicate that the HttpClient should allow the host to keep the 
     * connection open between requests and responses.
     *
     * @param url URL value of host with which the HttpClient will be
     *            communicating.
     * @param keepAlive boolean which indicates whether or not KeepAlive 
     *                  should be used to send requests/receive responses
     *                  from the host.
     * @param readContent boolean which indicates whether the response
     *                    content should be read and saved or not.
     * @throws UnknownHostException thrown when host resolution of host name
     *                              fails.
     */
    public HttpClient(URL url, boolean keepAlive, boolean readContent)
                                    throws UnknownHostException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME, 
                        new Object[] {url, Boolean.valueOf(keepAlive),
                                      Boolean.valueOf(readContent)});
        }
        this.host = url;
        this.keepAlive = keepAlive;
        this.readContent = readContent;

        // The trailing slash added here lets createRequest append the path directly to
        // host.getFile().
        url = normalizeURL(url);
        this.host = url;

        // choose the socket factories for the URL's protocol.
        String protocol = url.getProtocol();
        socketFactory = SocketFactory.getDefault();
        if (protocol.equalsIgnoreCase("https")) {
            useSSL = true;
            sslSocketFactory = 
                (SSLSocketFactory) SSLSocketFactory.getDefault();
        } else {
            useSSL = false;
        }

        // set remote host InetSocketAddress.
        socketAddress =
                new InetSocketAddress(host.getHost(), host.getPort() != -1
                                      ? host.getPort() : host.getDefaultPort()); 

        headers = new HashMap();

        // store headers using lower case key//value pairs to facilitate a
        // case-insensitive lookup
        lowerCaseHeaders = new HashMap();

        // Shared by every body read on this instance, so requests on one instance must not run
        // concurrently.
        inputBuffer = new byte[BUFFER_SIZE];
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
        }
    }


    /**
     * Normalizes the URL by ensuring that has a trailing "/".  If the URL
     * doesn't terminate with a "/" instead of throwing an Exception one is
     * automatically added, and a new URL object is created.
     *
     * @param url java.net.URL object that will be normalized.
     * @return normalized URL object.
     */
    private URL normalizeURL(URL url) {
        String path = url.getFile();
        URL normalizedURL;
        if (!path.endsWith("/")) {
            path = new StringBuffer(path).append("/").toString();

            try {
                 normalizedURL = new URL(url.getProtocol(),
                                         url.getHost(),
                                         url.getPort(),
                                         path);
            } catch (MalformedURLException mue) {
                logger.log(Level.SEVERE,
                           "Malformed URL submitted for creation." ,
                           mue);
                // cannot recover, return the one passed in.
                normalizedURL = url;
            }
        } else {
            normalizedURL = url;
        }
        return normalizedURL;
    }


    /**
     * Opens the Socket connection to the host and retrieves Socket
     * streams.
     *
     * @throws SocketTimeoutException,IOException exception thrown when 
     *                                            an error occur in 
     *                                            creating/retrieving 
     *                                            Socket/streams.
     */
    private void openSocketAndStreams() throws 
                                    SocketTimeoutException, IOException {
        // Any earlier connection is closed first, so one instance never holds two sockets.
        closeSocketAndStreams();

        socket = socketFactory.createSocket();
        // Set before connecting so every read on this socket, including the TLS handshake, is
        // bounded by the operation timeout.
        socket.setSoTimeout(socketOperationTimeout);

        // resolve the host address again for every new connection.
        socketAddress =
                new InetSocketAddress(host.getHost(), host.getPort() != -1
                                      ? host.getPort() : host.getDefaultPort()); 
        socket.connect(socketAddress, socketConnectTimeout);

        if (useSSL) {
            // The plain socket is connected first so socketConnectTimeout applies to the TCP
            // connect. It is then layered with TLS. Passing true makes closing the SSL socket also
            // close the plain one, and socket now refers to the layered one.
            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket,
                                                   host.getHost(),
                                                   socketAddress.getPort(),
                                                   true);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            socket = sslSocket;
        }

        socketOutputStream = socket.getOutputStream();

        socketInputStream =
            new BufferedInputStream(socket.getInputStream());

        // Cleared only after the socket and both streams exist. If any step throws, the flag stays
        // true from closeSocketAndStreams and the next request reconnects.
        socketNeedsReconnect = false;
    }

    /**
     * When garbage collection is done for an HttpClient object, the 
     * underlying Socket and streams must be closed.  The finalize method
     * is overridden to allow us to do this.
     *
     * @throws Throwable exception should be thrown if an error occurs
     *                   closing the Socket.
     */
    protected void finalize() throws Throwable {
        // Releases the socket if the caller never closed it before the object was collected.
        closeSocketAndStreams();
        super.finalize();
    }


    /**
     * Closes the HttpClient's Socket and the Socket's InputStream and
     * OutputStream.
     */
    public void closeSocketAndStreams() {
        // Each close is attempted independently, so a failure on one stream does not stop the
        // socket from being closed.
        if (socketOutputStream != null) {
            try {
                socketOutputStream.close();
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, 
                           "Exception occured while closing stream {0}: {1}", 
                           new Object[] {"Socket Output Stream",
                                         ioe.getMessage()});
                // nothing to do, we can't close it, 
                // continue with cleanup.
            }
        }
        if (socketInputStream != null) {
            try {
                socketInputStream.close();
            } catch (IOException ioe) {
                logger.log(Level.SEVERE,
                           "Exception occured while closing stream {0}: {1}", 
                           new Object[] {"Socket Input Stream", 
                                         ioe.getMessage()});
                // nothing to do, we can't close it,
                // continue with cleanup.
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, 
                           "Exception occured while closing stream {0}: {1}", 
                           new Object[] {"Socket", ioe.getMessage()});
                // nothing to do, we can't close it,
                // continue with cleanup.
            }
        }
        // Marks the connection for reopening on the next send. The fields are not nulled, so a
        // repeated call only closes objects that are already closed, which does nothing.
        socketNeedsReconnect = true;
    }

    /**
     * Sets the socket operation timeout value that will be used for Socket
     * object creation or recreation.  The Socket will be updated as well.
     *
     * @param timeout int value of timeout in milliseconds.  0 means no
     *                timeout, reads will block indefinitely.
     * @throws SocketException exception thrown if error occurs when setting 
     *                         timeout.
     */
    public void setSocketOperationTimeout(int timeout)
                                    throws SocketException {
        this.socketOperationTimeout = timeout;
        // UPDATE SOCKET AS WELL
        if (socket != null && !socket.isClosed()) {
            // Applies to the live socket at once as well as to sockets opened later. 0 means reads
            // wait indefinitely.
            socket.setSoTimeout(socketOperationTimeout);
        }
    }


    /**
     * Creates the HTTP request byte[], which is to be sent to the host.
     *
     * Request build looks something like this:
     *
     *      POST /path/to/somewhere HTTP/1.0
     *      Connection: Keep-Alive
     *      Content-Length: [length]
     *      NAME: VALUE
     *      ...
     *
     * The content itself is sent separately after the request bytes.
     *
     * @param method HTTP Method which will be executed.
     * @param path String value which will be sent as part of the 
     *             Request-URI
     * @param headers String which containing zero or more CRLF terminated
     *                headers.  This String should only contain complete
     *                header NAME/VALUE lines, no line continuations.
     * @param content byte[] whose length is sent in the Content-Length
     *                header.
     * @return byte[] to be sent to host.
     */
    private final byte[] createRequest(String method, 
                                       String path,
                                       String headers,
                                       byte[] content) {
        // Only one leading encoded slash is removed. For example, host file "/base/" with path
        // "%2Fitems" gives the Request-URI "/base/items".
        if (path.startsWith(URL_ENCODED_SLASH)) {
            path = path.substring(URL_ENCODED_SLASH.length());
        }

        StringBuffer request = new StringBuffer(method);

        request.append(" ").append(host.getFile());
        request.append(path);
        request.append(" ").append("HTTP/1.0");

        request.append("\r\n");
        if (keepAlive) {
            request.append("Connection").append(": ");
            request.append("Keep-Alive").append("\r\n");
        } else {
            request.append("Connection").append(": ");
            request.append("Close").append("\r\n");
        }

        request.append("Content-Length").append(": ");
        // Content-Length is always sent, with 0 when there is no content.
        if (content != null) {
            request.append(content.length);
        } else {
            request.append("0");
        }

        request.append("\r\n");
        // headers is appended verbatim and must be empty or made of CRLF-terminated lines. The
        // CRLF that follows ends the header block, and the content is written after it by
        // sendRequest.
        request.append(headers);
        request.append("\r\n");
       
        // Encoded with the platform default charset.
        byte[] requestBytes = request.toString().getBytes();
        return requestBytes;
    }

    /**
     * Executes an HTTP GET request based on the path, headers, and content.
     * This method causes the client to send the request and process the 
     * response.  The status-line, response headers, and response content
     * are all read.
     *
     * @param path String containing the path part which will be sent
     *             in the Request-URI.
     * @param headers String which contains zero or more CRLF terminated
     *                headers.  This String should only contain complete
     *                header NAME/VALUE lines, no line continuations.
     * @param content byte[] content which will be appended to the request.
     *                For a GET this is typically null, however the a
     *                byte[] could contain formatted data (query type data).
     * @return int value containing the response code.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    public int doGet(String path, String headers, byte[] content) 
                                    throws UnknownHostException,
                                           HttpClientException {
        byte[] requestBytes = createRequest("GET", path,
                                            headers, content);
        int responseCode = sendRequest(requestBytes, content);
        return responseCode;
    }

    /**
     * Executes an HTTP POST request based on the path, headers, and content.
     * This method causes the client to send the request and process the 
     * response.  The status-line, response headers, and response content
     * are all read.
     *
     * @param path String containing the path part which will be sent
     *             in the Request-URI.
     * @param content byte[] content that will be sent to host.
     * @return int value containing the response code.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    public int doPost(String path, byte[] content) 
                                    throws UnknownHostException,
                                           HttpClientException {
        int responseCode = doPost(path, "", content);
        return responseCode;
    }

    /**
     * Executes an HTTP POST request based on the path, headers, and content.
     * This method causes the client to send the request and process the 
     * response.  The status-line, response headers, and response content
     * are all read.
     *
     * @param path String containing the path part which will be sent
     *             in the Request-URI.
     * @param headers String which contains zero or more CRLF terminated
     *                headers.  This String should only contain complete
     *                header NAME/VALUE lines, no line continuations.
     * @param content byte[] content which will be appended to the request.
     * @return int value containing the response code.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    public int doPost(String path, String headers, byte[] content) 
                                    throws UnknownHostException,
                                           HttpClientException {
        byte[] requestBytes = createRequest("POST", path,
                                            headers, content);
        int responseCode = sendRequest(requestBytes, content);
        return responseCode;
    }

    /**
     * Executes an HTTP PUT request based on the path, headers, and content.
     * This method causes the client to send the request and process the 
     * response.  The status-line, response headers, and response content
     * are all read.
     *
     * @param path String containing the path part which will be sent
     *             in the Request-URI.
     * @param headers String which contains zero or more CRLF terminated
     *                headers.  This String should only contain complete
     *                header NAME/VALUE lines, no line continuations.
     * @param content byte[] content which will be appended to the request.
     * @return int value containing the response code.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    public int doPut(String path, String headers, byte[] content) 
                                    throws UnknownHostException,
                                           HttpClientException {
        byte[] requestBytes = createRequest("PUT", path,
                                            headers, content);
        int responseCode = sendRequest(requestBytes, content);
        return responseCode;
    }


    /**
     * Utility method which is called to send the HTTP request to the host.
     * This method will create the socket connection if it has not already
     * been created.
     **/
    private int sendRequest(byte[] header, byte[] content) 
                                    throws HttpClientException {
        try {
            if (socketNeedsReconnect) {
                openSocketAndStreams();
            }
            // Header bytes and content go out as two writes on the same stream, with the content
            // immediately after the blank line.
            socketOutputStream.write(header);
            if (content != null) {
                socketOutputStream.write(content);
            }
            int responseCode = processResponse();
            return responseCode;

        } catch (IOException ioe) {
            // The connection state is unknown after an I/O failure, so it is dropped and the next
            // request reconnects.
            closeSocketAndStreams();
            HttpClientException hce = 
              new HttpClientException("IO Exception occured during request processing", ioe);
            throw hce; 
        } finally {
            // Runs after the return, and after the catch rethrows. A non-persistent connection is
            // only closed here when readContent is set. Otherwise the body is still unread on the
            // socket, so it stays open for the caller to read through getResponseStream and close
            // with closeSocketAndStreams.
            if (!shouldKeepConnectionAlive() && readContent) {
                closeSocketAndStreams();
            }
        }
    }


    /**
     * This method is used to determine whether the socket connection 
     * should be kept alive or not.  Based on KeepAlive, serverVersion, 
     * and connection headers, the socket should be either kept alive 
     * or closed.
     *
     * @return boolean where a value of true indicates that the Socket
     *         connection should be left open.
     */
    private final boolean shouldKeepConnectionAlive() {
        boolean keepConnectionAlive;
        if (keepAlive) {
            String connectionHeaderString =
                (String) lowerCaseHeaders.get("connection");
            if (serverVersion != null) {
                // An HTTP/1.1 server keeps the connection unless it answers Connection: Close. An
                // HTTP/1.0 server keeps it only when it answers Connection: Keep-Alive. Any other
                // version closes it.
                if (serverVersion.equalsIgnoreCase("HTTP/1.1")) {
                    if (connectionHeaderString != null) {
                        if (connectionHeaderString
                            .equalsIgnoreCase("Close")) {
                            keepConnectionAlive = false;
                        } else {
                            keepConnectionAlive = true;
                        }
                    } else {
                        keepConnectionAlive = true;
                    }
                } else if (serverVersion.equalsIgnoreCase("HTTP/1.0")) {
                    if (connectionHeaderString != null) {
                        if (connectionHeaderString
                            .equalsIgnoreCase("Keep-Alive")) {
                            keepConnectionAlive = true;
                        } else {
                            keepConnectionAlive = false;
                        }
                    } else {
                        keepConnectionAlive = false;
                    }
                } else {
                    keepConnectionAlive = false;
                }
            } else {
                // paranoia check
                // this should only be null on initial request/response
                keepConnectionAlive = false;
            }
        } else {
            keepConnectionAlive = false;
        }
        return keepConnectionAlive;
    }

    
    /**
     * This method controls all processing of the response output from
     * the host.  This method reads the host response status line,
     * all of the response headers, and all response content.  The 
     * status-line will be parsed and returned to th calling program.
     *
     * @return Response code from the HTTP response.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    private int processResponse() throws HttpClientException {
        try {
            // Clears the previous response's headers, content and reason phrase first, so a failed
            // parse never leaves stale values for the getters.
            resetClient();
            int responseCode = processStatusLine();
            processResponseHeaders();
            // 1xx, 204 and 304 responses never carry a body.
            if ((responseCode >= 100 && responseCode < 200)
                    || responseCode == 204 || responseCode == 304) {
                if (readContent) {
                    responseContent = new byte[0];
                }
            } else {
                processResponseContent();
            }
            if (responseCode >= 400) {
                logger.log(Level.FINE, 
                           "Received a response code >= 400.  Closing socket.", 
                           host);
                // Closed even on a kept-alive connection, after the body has already been saved.
                // When readContent is false, the stream from getResponseStream is closed at this
                // point too.
                closeSocketAndStreams();
            }
            return responseCode;
        } catch (HttpClientException hce) {
            closeSocketAndStreams();
            throw hce;
        }
    }

    /**
     * This method is responsible for reading the HTTP Status Line
     * using the socketInputStream.
     *
     * The HTTP Status Line looks something like this:
     *     HTTP-VERSION STATUS-CODE REASON-PHRASE
     *
     * @return response code from the HTTP response.
     * @throws HttpClientException generic HttpClient exception that could
     *                             indicate that an error occurred during
     *                             request/response processing.
     */
    private int processStatusLine() 
                                    throws HttpClientException {
        String statusLine = readLine(socketInputStream);
        // The whole line must match, and a space after the code is required. "HTTP/1.1 200 OK"
        // gives version "HTTP/1.1", code "200", reason "OK". "HTTP/1.1 200" with no trailing space
        // does not match and is rejected.
        Matcher statusLineMatcher = statusLinePattern.matcher(statusLine);
        if (statusLineMatcher.matches()) {
            serverVersion = statusLineMatcher.group(VERSION_GROUP);
            String responseCode = statusLineMatcher.group(STATUS_CODE_GROUP);
            reasonPhrase = statusLineMatcher.group(REASON_PHRASE_GROUP);
            try {
                int response = Integer.parseInt(responseCode);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                              "Response Received:\n" +
                              "\tVersion: {0}\n" +
                              "\tResponse Code: {1}\n" +
                              "\tReason Phrase: {2}",
                              new Object[] {serverVersion,
                                            responseCode, reasonPhrase});
                }
                return response;
            } catch (NumberFormatException nfe) {
                HttpClientException hce = 
                  new HttpClientException("Malformed Status-Line encountered during response processing.  Invalid \"Response Code\" value.", nfe);
                throw hce;
            }
        } else {
            HttpClientException hce = 
               new HttpClientException("Malformed Status-Line encountered during response processing.");
            throw hce;
        }
    }

    private void resetClient() {
        headers.clear();
        lowerCaseHeaders.clear();
        responseContent = null;
        reasonPhrase = null;
    }

    
    private void processResponseContent() throws HttpClientException { 
        String contentLengthString = 
                    (String) lowerCaseHeaders.get(CONTENT_LENGTH_HEADER_LOWER_CASE);
        try {
            if (readContent) {
                if (contentLengthString != null) {
                    int contentLength = Integer.parseInt(contentLengthString);
                    // A negative length is rejected here. A non-numeric value is rejected by the
                    // catch below.
                    if (contentLength < 0) {
                        throw new HttpClientException(
                                    "Malformed Content-Length header.");
                    }
                    responseContent = readLength(contentLength,
                                                 socketInputStream);
                } else {
                    // no Content-Length, so read until end of stream
                    responseContent = readUntilEndOfStream(socketInputStream);
                }
            }
        } catch (NumberFormatException nfe) {
            throw new HttpClientException("Malformed Content-Length header.",
                                          nfe);
        }
    }

    /**
     * This method loops through the input from the server and parses the
     * headers.  It will parse out the headers and store them in both
     * header maps.  Before doing so it will trim() the value of the 
     * header name and value.
     */
    private void processResponseHeaders() 
                                    throws HttpClientException {
        String line;
        boolean moreHeaders = true;
        while (moreHeaders) {
            line = readLine(socketInputStream);      
            if (line == null) {
                 closeSocketAndStreams();
                 throw new HttpClientException(
                          "Error processing response.  Header processing error.");
            } else {
                // no line continuations are allowed in the response headers
                // trimming the line is fine, leading and trailing whitespace
                // will have no impact.
                line = line.trim();
            }
            // The blank line after the headers ends the loop. The stream is then positioned at the
            // start of the body.
            if (line.equals("")) {
                moreHeaders = false;
            } else {
                int colonIndex = line.indexOf(':');
                if (colonIndex > -1) {
                    try {
                        String name = line.substring(0,colonIndex).trim();
                        String value =
                            line.substring(colonIndex+1, line.length()).trim();
                        // A repeated header name replaces the earlier value in both maps, so only
                        // the last occurrence is kept.
                        headers.put(name, value);
                        lowerCaseHeaders.put(name.toLowerCase(), value);
                    } catch (IndexOutOfBoundsException ioobe) {
                        HttpClientException hce = 
                          new HttpClientException("Malformed response header received: " +
                                                  line, ioobe);
                        throw hce;
                    }
                } else {
                    HttpClientException hce = 
                          new HttpClientException("Malformed response header received: " +
                                                  line);
                    throw hce;
                }
            }
        }
    }

   
    /**
     * This method is used to retrieve the response content from
     * an earlier request which issued the KeepAlive request.
     *
     * @return InputStream representing the response data in a request/
     *         response KeepAlive request.
     */
    public final BufferedInputStream getResponseStream() {
        // Only usable while the connection is open. When readContent is true the body has already
        // been consumed from it.
        return socketInputStream;
    }

    /**
     * This method is used to retrieve the response content from
     * an earlier request to retrieve an entire response in byte
     * array format.
     *
     * @return byte[] containing the data part of the HTTP response.
     */
    public final byte[] getResponseContent() {
        return responseContent;
    }

    /**
     * This method is used to read a single line (up to EOL) from the 
     * Socket's InputStream.  EOL is indicated by either a CRLF or LF.
     *
     * @param sInputStream BufferedInputStream representing the HTTP Response
     *                     which contains the desired line.
     */
    private final String readLine(BufferedInputStream sInputStream) 
                                    throws HttpClientException {
        StringBuffer buffer = new StringBuffer(50);
        try {
            while(true) {
                int readByte = sInputStream.read();
                // Reaching end of stream before a line feed is an error, so a connection closed
                // mid-line is never returned as a partial line.
                if (readByte == -1) {
                    throw new HttpClientException("Malformed Request:  End of stream reached before end of line character.");
                }
                // Each byte becomes one char with the same value, so the line is read byte for
                // byte with no charset decoding.
                char ch = (char) readByte;
                if (ch == '\n') {
                    break;
                }
                // ignore carriage return.
                if (ch != '\r') {
                    buffer.append(ch);
                }
            }
            return buffer.toString();
        } catch (IOException ioe) {
            HttpClientException hce = 
              new HttpClientException("IO Exception occured during request processing", ioe);
            throw hce;
        }
    }


    /**
     * This method is used to read the specified number of bytes from the 
     * given stream into the destination buffer.  This method will
     * block until the requested length bytes have been read, or end of
     * stream is reached.  
     * If end of stream is reached before requested length are read, an
     * HttpClientException is thrown.
     */
    private final void readFully(byte[] destination,
                                 BufferedInputStream is) 
                                        throws HttpClientException {
        try {
            int read = 0;
            int requestedLength = destination.length;
            while (read < requestedLength) {
                int count = is.read(destination, 
                                    read,
                                    (destination.length - read));
                if (count == -1) {
                    throw new HttpClientException("Malformed Request:  End of stream reached before end of line character.");
                }
                read += count;
            }    
        } catch (IOException ioe) {
            HttpClientException hce = 
              new HttpClientException("IO Exception occured processing response content", ioe);
            throw hce;
        }
    }


    /**
     * Reads exactly length bytes from the given stream.  The returned
     * array grows with the data actually received.  If end of stream is
     * reached first, an HttpClientException is thrown.
     */
    private byte[] readLength(int length, BufferedInputStream is)
                                        throws HttpClientException {
        ByteArrayOutputStream tempArray =
            new ByteArrayOutputStream(Math.min(length, BUFFER_SIZE));
        try {
            int remaining = length;
            while (remaining > 0) {
                // Never asks for more than the bytes still owed, so on a kept-alive connection the
                // start of the next response stays in the stream.
                int count = is.read(inputBuffer, 0,
                                    Math.min(remaining, inputBuffer.length));
                if (count == -1) {
                    throw new HttpClientException("Malformed Request:  End of stream reached before end of line character.");
                }
                tempArray.write(inputBuffer, 0, count);
                remaining -= count;
            }
            return tempArray.toByteArray();
        } catch (IOException ioe) {
            HttpClientException hce = 
              new HttpClientException("IO Exception occured processing response content", ioe);
            throw hce;
        }
    }


    /**
     * This method is called to read the response until end of stream is
     * reached.  This is the get all content from the response and copy
     * it into the return array.
     */
    private final byte[] readUntilEndOfStream(BufferedInputStream is) 
                                        throws HttpClientException {
        ByteArrayOutputStream tempArray = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            int count;
            while ((count=is.read(inputBuffer))!=-1) {
                tempArray.write(inputBuffer, 0, count);
            }
            return tempArray.toByteArray();
        } catch (IOException ioe) {
            HttpClientException hce = 
                new HttpClientException("IO Exception occured processing response content", ioe);
            throw hce;
        }
    }

    /**
     * This method is used to retrieve a header from the latest response.
     *
     * @param name String representing the name of the header that
     *             is being retrieved.  This name will be compared 
     *             to the header names after changing names to lower 
     *             case.
     *
     * @return String value associated with the specified key.
     */
    public String getHeader(String name) {
        // Case-insensitive because response header names are stored lower-cased. A null name
        // throws NullPointerException.
        return (String) lowerCaseHeaders.get(name.toLowerCase());
    }



    /**
     * This method is used to retrieve the reason phrase from the latest
     * response.
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
