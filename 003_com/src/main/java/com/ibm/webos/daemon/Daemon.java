package com.ibm.webos.daemon;

import com.ibm.webos.api.HandleFailedTask;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.plugin.Machine;
import com.ibm.webos.util.FloatTokenData;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.ParseTokenException;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TokenUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 Configuration parameters common to all Daemons.
 <p> Provides the server side implementation of an HTTP server.
 */
public class Daemon 
    implements HttpServicer, LogMsgType, DaemonLog {

    /** The log service */
    public static final DaemonLogger log = new DaemonLogger();
    /** True if a shutdown operation has been queued for execution */
    public static boolean shutdown = false;
    /** The singleton instance of daemon */
    public static Daemon theDaemon;

    // Message identifiers for methods of various utility message types.
    public static final String initID = "Init";
    public static final String exitID = "Exit";
    public static final String errorID = "Error";
    public static final String warnID = "Warning";
    public static final String errorConfigID = "ErrorConfig";
    public static final String exceptID = "Exception";

    public static String version = "Unknown";
    public static String defaultContentType = "application/x-daemon-content";
    public static String daemonStanzaName = "daemon";
    public static int defaultPort = 7049;
    /** Daemon home directory */
    public String home = System.getProperty("user.dir");
    /** if true, also log classname in messages from plugins */
    public boolean plugLogClass = true;
    /** number of listening threads */
    public int listenThreads = 10;
    /** length of classname in log messages, includes spaces */
    public int plugClassLength = 20;

    /** The socks host to use if socks is specified */
    public String socksHost = null;

    /** The socks port to use if socks is specified */
    public int socksPort = 1080;

    /** The HttpListener threads */
    protected HttpListener[] lthreads;

    /** the maximum number of times to retry tasks */
    public int maxRetry = -1;
    /** name of the failed-task handler */
    public String failedTaskName = null;
    /** the instance of the failed task handler to use */
    protected HandleFailedTask failedTaskHandler = null;
    /** the character encoding used for content */
    public String contentEncoding = null;

    /** The deferred task dispatcher */
    protected DeferredDispatcher deferQueue = null;

    /** The statistics generation thread, null if none */
    protected StatsThread statsThread = null;

    /** The interval at which statistics are reported */
    protected float statsInterval = 5;
    /** The statistics consumers to report to, null if none */
    protected String[] statsConsumerNames = null;

    /** Name of configuration file (daemon.ini) */
    protected String configname = "daemon.ini";
    /** Name of logfile (daemon.log) */
    protected String logname = "daemon.log";
    /** the names of the configured loggers */
    protected String[] loggernames = null;
    /** the time the daemon was started */
    public String starttime;

    /** The server port numbers as expressed in the INI file */
    protected String[] portnames = null;
    /** The ports as a numeric to listen on */
    protected int[] portid;
    /** The inet addresses associated with the ports */
    protected InetAddress[] inetid;

    /** global variables across all creators */
    protected DaemonPluggableContext context = null;
    /** table/list of pluggables */
    protected DaemonPluggableWrap pluggables;
    /** creators for pluggables */
    public HashMap creators = new HashMap();

    /**
     * Loads the configuration and starts the services offered by the Daemon.
     */
    public void run(String[] args) {

        try {
            // Timestamp ourselves
            log.message(1L,
                        getClass().getName(),
                        initID,
                        D02,
                        getClass().getName(),
                        version);
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
            starttime = sdf.format(new java.util.Date());

            theDaemon = this;
            initialize(args);
            if (config()) {
                startThreads();
                log.message(1L,
                            getClass().getName(),
                            initID,
                            D03,
                            getClass().getName(),
                            version);
                log.inConfig = false;
            }
            else {
                log.logConfigError(D04, getClass().getName(), null);
                terminate();
            }
        }
        catch (Throwable t) {
            log.logConfigError(D05, getClass().getName(), null);
            log.exception(this, t);
            log.close();
            System.exit(0);
        }
    }

    /**
     * Initialize the Daemon according to the arguments.
     * @param args the arguments as specified on the command line
     */
    protected void initialize(String[] args) {

        // Only the first argument (or "-configfile name") is used
        boolean inconfig = true;
        for (int i = 0; i < args.length; i++) {
            if (inconfig) {
                if ((i + 1 < args.length) &&
                    (TokenUtil.abbrev(args[i], "-configfile", 2))) {
                    configname = args[i + 1];
                }
                else {
                    configname = args[i];
                }
                inconfig = false;
            }
        }
    }

    /**
     * Read the configuration file and create all the
     * plugins that needed be created, then complete
     * all of the initialization necessary for threads
     * to be started.
     * @return true if successfully started, else false
     */
    public boolean config() {
        createContext();
        IniFile ini = new IniFile(configname, log);
        if (ini.isError()) {
            return false;
        }
        ini.addStanza("admin",
                      getAdminHandlerName(),
                      HttpHandler.class.getName());
        if (! addBuiltinStanzas(ini)) {
            return false;
        }
        if (ini.isError()) {
            return false;
        }

        // create the daemon first
        if (! createDaemon(ini.get(daemonStanzaName))) {
            return false;
        }

        // create all of the creators
        pluggables = new DaemonPluggableWrap(context, ini.iterateEntries());
        if (! pluggables.init()) {
            return false;
        }

        // parse the ports and the referenced plugins
        if (! verifyPortnames()) {
            return false;
        }

        // log init
        if (! log.init(this, loggernames)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the name of the class used to implement the administration service
     */
    public String getAdminHandlerName() {
        return "com.ibm.webos.daemon.DaemonAdminHandler";
    }

    /**
     * Internal function to create the context, if not already created
     */
    protected void createContext() {
        if (context == null) {
            context = new DaemonPluggableContext(this);
        }
    }
    /**
     * Gets the plugins as they are accessed through the web interface.
     * @returns the plugin manager
     */
    DaemonPluggableWrap getPluggableWrap() {
        return pluggables;
    }

    /**
     * This function is a hook to add builtin stanzas into the configuration.
     * @param inifile the IniFile structure of the configuration file.
     * @return true on success, false if error
     */
    public boolean addBuiltinStanzas(IniFile inifile) {
        return true;
    }

    /**
     * Takes daemon properties and verifies correctness of
     * daemon global information. Sets internal state from
     * the config file.
     * @param props Properties object with daemon global configuration.
     * @return true on success, false on fail.
     */
    public boolean createDaemon(Properties props) {
        if (props == null) {
            // In the end, daemon verification checks for correct environment
            // so we still need to verify daemon, if props is null
            log.message(2L, getClass().getName(), warnID,
                        D08, daemonStanzaName, null);
        } else {
            Map tokens = new HashMap(19);
            setConfigTokens(tokens);
            if (!verifyCompleteStanza(tokens, props)) {
                return false;
            }
        }
        if (!verifyDaemon()) {
            return false;
        }
        return true;
    }

    /**
     * Adds all the tokens to tokens map
     * @param tokens Map object in which to add tokens
     */
    protected void setConfigTokens(Map tokens) {
        final Daemon daemon = this;
        StringArrayTokenData portTokenData = new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                daemon.portnames = value;
                return true;
            }
        };
        tokens.put("port", portTokenData);

        StringArrayTokenData loggerTokenData = new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                daemon.loggernames = value;
                return true;
            }
        };
        tokens.put("logger", loggerTokenData);

        StringTokenData homeTokenData = new StringTokenData() {
            protected boolean setValue(String value) {
                daemon.home = value;
                return true;
            }
        };
        tokens.put("home", homeTokenData);

        IntTokenData plugClassLengthTokenData = new IntTokenData() {
            protected boolean setValue(int value) {
                daemon.plugClassLength = value;
                return true;
            }
        };
        tokens.put("log-pluggable-classname-len", plugClassLengthTokenData);

        StringTokenData socksHostTokenData = new StringTokenData() {
            protected boolean setValue(String value) {
                daemon.socksHost = value;
                return true;
            }
        };
        tokens.put("socks-host", socksHostTokenData);

        IntTokenData socksPortTokenData = new IntTokenData() {
            protected boolean setValue(int value) {
                daemon.socksPort = value;
                return true;
            }
        };
        tokens.put("socks-port", socksPortTokenData);

        IntTokenData listenThreadsTokenData = new IntTokenData() {
            protected boolean setValue(int value) {
                daemon.listenThreads = value;
                return true;
            }
        };
        tokens.put("num-listen-threads", listenThreadsTokenData);

        FloatTokenData statsIntervalTokenData = new FloatTokenData() {
            protected boolean setValue(float value) {
                daemon.statsInterval = value;
                return true;
            }
        };
        tokens.put("stats-interval", statsIntervalTokenData);

        StringArrayTokenData statsConsumersTokenData =
            new StringArrayTokenData() {
                protected boolean setValue(String[] value) {
                    daemon.statsConsumerNames = value;
                    return true;
                }
            };
        tokens.put("stats-consumer", statsConsumersTokenData);

        StringTokenData failedTaskTokenData = new StringTokenData() {
            protected boolean setValue(String value) {
                daemon.failedTaskName = value;
                return true;
            }
        };
        tokens.put("handle-failed-task", failedTaskTokenData);

        StringTokenData contentEncodingTokenData = new StringTokenData() {
            protected boolean setValue(String value) {
                daemon.contentEncoding = value;
                return true;
            }
        };
        tokens.put("content-character-encoding", contentEncodingTokenData);
    }

    /**
     * Verifies the daemon settings and applies the socks configuration.
     * @return true on success, false if error
     */
    protected boolean verifyDaemon() {

        if (socksHost != null) {
            String port = Integer.toString(socksPort);
            log.message(1L,
                        getClass().getName(),
                        initID,
                        D01,
                        socksHost,
                        port);
            java.util.Properties sysprops = System.getProperties();
            sysprops.put("socksProxyPort", port);
            sysprops.put("socksProxyHost", socksHost);
            System.setProperties(sysprops);
        }

        // check for the HOME property to verify that the directory exists
        if (! verifyHome()) {
            return false;
        }

        if (plugClassLength <= 0)
            plugLogClass = false;

        if (statsInterval <= 0) {
            log.logConfigError(D06,
                               "stats-interval",
                               Float.toString((float) statsInterval));
            return false;
        }

        if (listenThreads <= 0) {
            log.logConfigError(D06,
                               "num-listen-threads",
                               Integer.toString(listenThreads));
            return false;
        }

        return true;
    }

    /**
     Normalizes the home directory and checks that it exists.
     ***/
    protected boolean verifyHome() {
        if (home.charAt(home.length() - 1) == '/') {
            home = home.substring(0, home.length() - 1);
        }
        // change to local file delimiter
        home = home.replace('/', java.io.File.separatorChar);
        File hometest = new File(home);
        if (!hometest.isDirectory()) {
            log.logConfigError(D07, home, null);
            return false;
        }
        else return true;
    }

    /***********************************************************************
     Verify the configured ports, the machines they refer to,
     the statistics consumers and the failed-task handler.

     Ports are given either as a number or as machine:port.
     If no ports are given, the default port is used.
     ***********************************************************************/
    protected boolean verifyPortnames() {

        boolean portOK = true;

        // Port names were specified
        if (portnames != null) {
            portid = new int[portnames.length];
            inetid = new InetAddress[portnames.length];
            for (int port = 0; port < portnames.length; port++) {
                // the port is simply numeric format
                int index = portnames[port].indexOf(':');
                if (index == -1) {
                    portid[port] = getPort(portnames[port], 0);
                    inetid[port] = null;
                }
                    // the port is machine:port numeric
                else {
                    // get the port value
                    portid[port] = getPort(portnames[port], index + 1);
                    // get the machine for the address
                    Machine machine =
                        (Machine) getPluggableInternal(portnames[port]
                                                       .substring(0, index),
                                                       Machine.class);
                    // check it
                    if (machine == null) {
                        log.logConfigError(D09,
                                           new Object [] {"machine",
                                                         portnames[port]
                                .substring(0, index),
                                daemonStanzaName});
                        portOK = false;
                    }
                        // successfully got the desired machine
                    else {
                        inetid[port] = machine.getAddress();
                    }
                }
                if (portid[port] == -1) {
                    // We don't return from here, we continue this loop, if we
                    // find
                    // other errors, we display them all together
                    portOK = false;
                }
            }
        }

        if (statsConsumerNames != null) {
            StatsPluggable[] stats = new StatsPluggable[statsConsumerNames.length];
            for (int i = 0; i < statsConsumerNames.length; i++) {
                try {
                    stats[i] = (StatsPluggable)
                        context.getPluggable(statsConsumerNames[ i ],
                                             StatsPluggable.class);
                }
                catch (PluggableException pe) {
                    DaemonPluggableWrap.handlePluggableException(pe);
                }
                if (stats[i] == null) {
                    log.logConfigError(D09,
                                       new Object [] {"StatsPluggable",
                                                     statsConsumerNames[ i ],
                                                     daemonStanzaName});
                    return false;
                }
            }
            statsThread = new StatsThread("stats", statsInterval, stats);
        }
        if (failedTaskName != null) {
            try {
                failedTaskHandler = (HandleFailedTask)
                    context.getPluggable(failedTaskName,
                                         HandleFailedTask.class);
            }
            catch (PluggableException pe) {
                DaemonPluggableWrap.handlePluggableException(pe);
            }
            if (failedTaskHandler == null) {
                log.logConfigError(D09,
                                   new Object [] {"failed-task-handler",
                                                 failedTaskName,
                                                 daemonStanzaName});
                return false;
            }
        }
        return portOK;
    }

    /**
     Get a port number from a portnames entry.
     @param value The whole name
     @param position Where we are in the string
     @return the port value (-1 means error)
     */
    public static int getPort(String value, int position) {
        String portid = value.substring(position);
        try {
            return Integer.parseInt(portid);
        }
        catch (NumberFormatException nfe) {
            // The portid is in error, it's either alphabetic
            // or out of range
            log.logConfigError(D10, value, portid);
            return -1;
        }
    }

    DaemonPluggableCreator getCreatorFor(Properties props)
            throws ClassNotFoundException {
        if (createSpecialStanza(props))
            return null;
        return getCreatorFor(props.getProperty(Keywords.typeKey));
    }

    /**
     * Hook that allows subclasses to create special daemon stanzas.
     * @returns true if the stanza was created.
     */
    public boolean createSpecialStanza(Properties props) {
        String name = (String) props.getProperty(Keywords.nameKey);
        if (name == null) return false;
        if (name.equals(daemonStanzaName))
            return true;
        return false;
    }

    DaemonPluggableCreator getCreatorFor(String className)
        throws ClassNotFoundException {
        DaemonPluggableCreator creator =
            (DaemonPluggableCreator) creators.get(className);
        if (creator == null) {
            creator = new DaemonPluggableCreator(className);
            creators.put(className, creator);
        }
        return creator;
    }

    /**
     * Creates and starts the HttpListener threads.
     */
    protected void startThreads() {
        if (portnames != null) {
            lthreads = new HttpListener[portnames.length];
            FIFODispatcherQueue dispq =
                new FIFODispatcherQueue("Http", listenThreads, log);
            for (int port = 0; port < portnames.length; port++) {
                lthreads[port] = new HttpListener(portid[port],
                                                  inetid[port],
                                                  this,
                                                  dispq);
                lthreads[port].start();
            }
        }
        else {
            lthreads = new HttpListener[1];
            lthreads[0] = new HttpListener(defaultPort,
                                           this,
                                           listenThreads);
            lthreads[0].start();
        }
        if (deferQueue != null)
            deferQueue.start();
        if (statsThread != null) {
            statsThread.start();
        }
    }

    /**
     * Gets the current set of stats from all stats producing pluggables
     * and the deferred task dispatcher.
     */
    public Stats[] getStats() {
        // we accumulate here
        ArrayList stats = new ArrayList();
        Iterator iter = pluggables.values();
        while (iter.hasNext()) {
            DaemonPluggableConfig config = (DaemonPluggableConfig) iter.next();
            try {
                Object o = config.getPluggable();
                if (o instanceof StatsProducer) {
                    try {
                        Stats stat = ((StatsProducer) o).getStats();
                        stats.add(stat);
                    }
                    catch (Throwable t) {
                        log.exception(t);
                    }
                }
            }
            catch (PluggableException pe) {
                DaemonPluggableWrap.handlePluggableException(pe);
            }
        }
        if (deferQueue != null)
            stats.add(deferQueue.getStats());

        // normalize the list into an array
        Stats[] tmp = new Stats[stats.size()];
        stats.toArray(tmp);

        // all done, return the array
        return tmp;
    }

    public static void handleFailedTask(String reason, Task task) {
        if (theDaemon.failedTaskHandler != null)
            theDaemon.failedTaskHandler.handleFailedTask(reason, task);
    }

    //
    // HttpServicer
    //

    /**
     Service an HTTP request object by passing it to the matching handler
     and log the request in common log format.
     @param request The request to service
     @param response The response to fill in
     */
    public void service(HttpServerRequest request,
                        HttpServerResponse response) {
        // log clf compatible info - since we have to do everything several
        // times here we may as well do it just for webserver log.

        String clfstr = new StringBuffer().append(request.getRemoteAddr())
            .append(" \"")
            .append(request.getMethod())
            .append(" ")
            .append(request.getRequestURI())
            .append(" ")
            .append(request.getProtocol())
            .append("\" ").toString();

        // Find the handler object for this URI
        HttpHandler handler = getHandler(request, response);

        if (handler != null) {
            handler.service(request, response);
        }
        else {
            log.message(4L,
                        getClass().getName(),
                        errorID,
                        D11,
                        request.getRequestURI(),
                        null);
        }

        int bytes = 0;
        if (response.content != null) {
            long size = response.content.size();
            bytes = (int) size;
        }

        log.text(34359738368L,
                 getClass().getName(),
                 "Webserver",
                 new StringBuffer().append(clfstr)
                     .append(response.statusCode)
                     .append(" ")
                     .append(bytes)
                     .toString(),
                 null);
    }

    /**
     Get the handler object for a particular URI
     @param request The request
     @param response The response, set to 404 if no handler is found
     @return The resource for this request, or null if no such handler
     exists
     */
    public HttpHandler getHandler(HttpServerRequest request,
                                  HttpServerResponse response) {
        // The handler object to service this request (in the end).
        HttpHandler handler = null;

        String savePath = request.getRequestURI(); 
        // Strip out the query portion and store it in the request for handlers
        int q = savePath.indexOf('?');
        if (q >= 0) {
            request.setQueryString(savePath.substring(q + 1));
            savePath = savePath.substring(0, q);
        }
        String loopPath = savePath;
        do {
            handler = getHttpHandler(loopPath);
            if (handler != null) {
                if (!savePath.equals(loopPath)) {
                    request.setPath(savePath.substring(loopPath.length()));
                    request.setServletPath(loopPath);
                }
                return handler;
            }
            int index = loopPath.lastIndexOf('/');
            if ((index == -1) || (index == 0)) {
                break;
            }
            loopPath = loopPath.substring(0, index);
        } while (true);

        response.setStatus(404);
        return handler;
    }

    protected HttpHandler getHttpHandler(String name) {
        try {
            HttpHandler handler = (HttpHandler) pluggables.getHttpHandler(name);
            if ((handler == null) && (name.charAt(0) == '/')) {
                handler = (HttpHandler) pluggables.getHttpHandler(name.substring(1));
            }
            return handler;
        }
        catch (PluggableException e) {
            throw new IllegalStateException("Unexpected error retrieving "
                                            + DaemonKeywords.HANDLER
                                            + ": " + e.toString());
        }
    }

    //************************
    // end of HttpServicer
    //************************

    protected Pluggable getPluggableInternal(String name, Class type) {
        try {
            return context.getPluggable(name, type);
        }
        catch (PluggableException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Returns the interface used to access the pluggables running in the
     * Daemon.
     * @return the context wrapper used to access the plugins
     */
    public DaemonPluggableContext getContext() {
        return context;
    }

    /**
     Set the current log to support.
     @param log the name of the log
     */
    public void setLog(String log) {
        try {
            pluggables.setLog(log);
        }
        catch (PluggableException e) {
            throw new InternalError(e.getMessage());
        }
    }

    protected String getServerInfo() {
        return new StringBuffer()
            .append(getClass().getName())
            .append("(")
            .append(version)
            .append(")")
            .toString();
    }

    /**************************************************************************
     Get the external ID for a resource.
     @param resource The resource name
     @return The external ID, or null if none
     **************************************************************************/
    protected String getExternalID(String resource) {
        return null;
    }

    public void queueTerminate() {
        // shut down from a separate thread after a short delay
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(1000);
                }
                catch (Throwable t) {
                }
                Thread.yield();
                shutdown();
            }
        };
        t.start();
    }

    /**
     * Destroys the pluggables, stops the listener threads and exits.
     */
    public void terminate() {
        log.message(1L,
                    getClass().getName(),
                    exitID,
                    D14,
                    null);
        if (pluggables != null) {
            pluggables.destroy();
        }
        if (lthreads != null) {
            log.message(1L,
                        getClass().getName(),
                        exitID,
                        D15,
                        null);
            // disallow use of socks
            java.util.Properties sysprops = System.getProperties();
            sysprops.remove("socksProxyPort");
            sysprops.remove("socksProxyHost");
            System.setProperties(sysprops);
            // end child threads
            for (int port = 0; port < lthreads.length; port++) {
                lthreads[port].destroy();
            }
        }
        log.message(1L,
                    getClass().getName(),
                    exitID,
                    D16,
                    getClass().getName(),
                    version);
        log.close();
        System.exit(0);
    }

    /**
     * Marks the daemon as shutting down, waits for the shutdown to
     * complete and then terminates.
     */
    public final void shutdown() {
        shutdown = true;
        WaitObject wo = new WaitObject();
        shutdown(wo);
        wo.waitForCompletion();
        terminate();
    }

    /**
     * Get the default content type configured with the daemon.
     */
    public static String getDefaultContentType() {
        return defaultContentType;
    }

    /**
     * Retrieve an object store interface given the Id and content object.
     * @param objectStoreID The daemon configured object store ID
     * @param content The content object that specifies operation-specific
     * execution parameters.
     * @return The matching Object Store interface
     */
    public ObjectStoreInterface getObjectStoreFromID(String objectStoreID,
                                                     Content content) {
        return null;
    }

    /** Returns an ObjectStoreInterface implementation object from an ObjectStore ID.
     *  Only needed in subclasses.
     */
    public ObjectStoreInterface getObjectStoreFromID(String ID, BaseContent c) {
        return null;
    }

    /**
     * Wrap an encoding character output stream around
     * the given output stream, using the configured content
     * encoding. If that encoding is not supported, a warning
     * is logged and the platform default encoding is used.
     */
    public static OutputStreamWriter getEncodedOutputStreamWriter(OutputStream out) {
        String encoding = theDaemon.contentEncoding;
        if (encoding != null) {
            try {
                return new OutputStreamWriter(out, encoding);
            }
            catch (UnsupportedEncodingException e) {
                log.text(2L, null, "Warning", "Exception using specified " +
                         "content encoding {0}, default will be used.", encoding, null);
            }
        }
        return new OutputStreamWriter(out);
    }

    /**
     * Wrap an encoding character input stream around
     * the given input stream, using the configured content
     * encoding. If that encoding is not supported, a warning
     * is logged and the platform default encoding is used.
     */
    public static InputStreamReader getEncodedInputStreamReader(InputStream in) {
        String encoding = theDaemon.contentEncoding;
        if (encoding != null) {
            try {
                return new InputStreamReader(in, encoding);
            }
            catch (UnsupportedEncodingException e) {
                log.text(2L, null, "Warning", "Exception using specified " +
                         "content encoding {0}, default will be used.", encoding, null);
            }
        }
        return new InputStreamReader(in);
    }

    /**
     * Hook for subclasses to shut down; the wait object is used to
     * signal completion.
     * @param wo the wait object used to notify completion.
     */
    public void shutdown(WaitObject wo) {
    }

    public static void main(String[] args) {
        Daemon daemon = new Daemon();
        daemon.run(args);
    }

    public static boolean verifyCompleteStanza(Map tokens, Properties props) {
        try {
            // the verify stanza call here verifies all tokens in the stanza
            // instead of verifying and returning on a single instance
            String[] missing = TokenUtil.verifyStanza(tokens, props);
            if (missing != null) {
                log.logConfigError(D17,
                                   IniFile.getIniFileInfo(props),
                                   StringUtil.concat(missing, ", "));
                return false;
            }
        } catch (ParseTokenException e) {
            IniFile.getIniFileInfo(props);
            if (e.errors != null) {
                ParseTokenException[] errors = e.errors;
                for (int i = 0; i < errors.length; i++) {
                    log.logConfigError(D18, errors[i].key,
                                       errors[i].getMessage());
                }
            } else {
                // Print out the exception explicitly, when we don't have any
                // nested errors within ParseTokenException
                log.logConfigError(D18, "token", e.getMessage());
            }
            return false;
        }
        // If we get here we are OK!
        return true;
    }
}
