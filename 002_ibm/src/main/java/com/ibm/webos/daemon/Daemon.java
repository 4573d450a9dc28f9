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
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.FloatTokenData;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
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

/** The core Daemon web server class.  Reads the configuration file,
 *  creates pluggables, creates listener threads, and services requests
 *  by directing them to the {@link HttpHandler HttpHandler} pluggable
 *  registered for the longest matching prefix of the request URI.
 *
 *  <P>
 *
 *  For example, a handler added with the ID <code>/servlink</code>
 *  is invoked for all requests starting with <code>/servlink</code>
 *  (such as <code>/servlink/function</code> or
 *  <code>/servlink/mydocs/homepage.html</code>).
 */
public class Daemon implements HttpServicer, LogMsgType, DaemonLog {
    public final static DaemonLogger log = new DaemonLogger();
    /**
     * Set by shutdown() and never cleared.
     */
    public static boolean shutdown = false;
    // Id for logging during pluggable configuration and initialization
    public final static String initID = "Init";
    public final static String exitID = "Exit";
    /**  id used for daemon logging during request processing for error messages */
    public final static String errorID = "Error";
    /**  id used for daemon logging during request processing for warning messages */
    public final static String warnID = "Warning";
    /**  id used for daemon logging during config processing for error messages */
    public final static String errorConfigID = "ErrorConfig";
    /**  id used for daemon logging during request processing for exception messages */
    public final static String exceptID = "Exception";

    /**
     * The running instance, assigned in run; the static helpers below dereference it.
     */
    public static Daemon theDaemon;

    public static String version = "Unknown";

    // Name of overall daemon stanza name in daemon.ini
    public static String daemonStanzaName="daemon";
    // Fallback port when the daemon stanza does not have a port token
    public static int defaultPort=7049;



    /**  The home directory from which system resources and the default document directory
     *  may be found.  Corresponds to the <code>home</code> token in the daemon stanza,
     *  and defaults to <code>System.getProperty("user.dir")</code>.
     */
    public String  home =  System.getProperty("user.dir");
    /**  If true then log the class name of the Daemon plug-in code containers.
         Set false by log-pluggable-classname-len < = 0
         The value of log-pluggable-classname-len is saved in plugClassLength */
    public boolean plugLogClass=true;

    /**  The number of listener threads.  This corresponds to the <code>num-listen-threads</code>
     *  token in daemon stanza.
     *
     *  Defaults to 10.
     */
    public int listenThreads=10;
    /** The number of characters to write in the plugin log messages as the identifying
     *  class.  If this is &lt;=0, then the class name is omitted from logged pluggable
     * messages.  This corresponds to the <code>log-pluggable-classname-len</code>
     * token in the daemon stanza.
     *
     * Defaults to 20.
     */
    public int plugClassLength=20;
    /**
     * When non-null, verifyDaemon publishes it with socksPort as SOCKS proxy system properties.
     */
    public String socksHost=null;
    public int socksPort=1080;
    /** The listener threads, one per configured port. */
    protected HttpListener lthreads[];
    public int maxRetry=-1;
    /** The name of the failed task handler.  This specifies the name of the pluggable
     * used to handle failed tasks.  Corresponds to the <code>handle-failed-task</code>
     * token in the daemon stanza.  The default is null.
     */
    public String failedTaskName=null;
    /** An object that implements the HandleFailedTask Pluggable.  This object actually handles
     * failed tasks.  This object is created from the pluggable name specifed in the configuration file.
     */
    protected HandleFailedTask failedTaskHandler=null;
    /** The character encoding used for content streams, or null for the default.
     * Corresponds to the <code>content-character-encoding</code> token in the daemon stanza.
     */
    public String contentEncoding = null;
    /** Whether URLs are decoded.  Corresponds to the <code>decode-url</code> token
     * in the daemon stanza.
     */
    public boolean urlDecoding = true;
    /**
     * Started by startThreads and reported by getStats only when non-null.
     */
    protected DeferredDispatcher deferQueue = null;
    protected StatsThread statsThread = null;
    /** The interval at which Stats will be reported to the StatsPluggables specified in the
     * configuration file.
     */
    protected float statsInterval = 5.0F;
    protected String[] statsConsumerNames=null;


    /**
     *  The ini configuration file to be read to identify ports, pluggables, etc.
     */
    protected String configname="daemon.ini";

    /** The base log file name for the Daemon.
     */
    protected String logname="daemon.log";
    /**
     * Logger pluggable names from the logger token, passed to log.init after the pluggables exist.
     */
    protected String loggernames[]=null;


    /** The time the daemon was started, formatted as MM/dd/yyyy HH:mm:ss. */
    public String starttime;

    /**  Array of entries determining port numbers.  These are set with the <code>port</code>
     *  token in the daemon stanza.  Each entry is either a port number or a
     *  machine pluggable name and a port number separated by a colon. */
    protected String portnames[] = null;

    /**  The port numbers parsed from <code>portnames</code>.
     */
    protected int portid[];
    /**  The addresses of the machines named in <code>portnames</code>,
     *   or null for entries that are only a port number.
     */
    protected InetAddress inetid[];
    /**  The context for pluggable initialization and operation.  This is created
     * and initialized by the Daemon object prior to the first creation of
     * a pluggable.
     */
    protected DaemonPluggableContext context = null;
    /**  All of the pluggables used by the server.  The set of pluggables
     *  are associated with an ID used to address the pluggable when locating
     *  the handling service method to process a request for the pluggable
     *  location.
     */
    protected DaemonPluggableWrap pluggables;
    /**  Pluggable container creators, cached by type. */
    public HashMap creators = new HashMap();


    /**
     * The ssl token makes every port use HttpsListener instead of HttpListener.
     */
    protected boolean useSSL = false;
    private String keyStore = null;
    private String keyStorePass = null;
    private String trustStore = null;
    private String trustStorePass = null;


    /** Starts the daemon: reads the configuration and starts the listener threads. */
    public void run(String[] args) {


        // Any Throwable during startup, including the NoClassDefFoundError and InternalError
        // thrown by the config helpers, is logged and ends the process with exit status 0.
        try {
            log.message(1,getClass().getName(),initID, "D02",getClass().getName(),version);
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern("MM/dd/yyyy HH:mm:ss");
            starttime=df.format(new Date());
            // Set before initialize and config, so static members that read theDaemon, such as
            // handleFailedTask and the encoding helpers, see this instance from here on.
            theDaemon = this;
            initialize(args);
            if (config()) {
                startThreads();
                log.message(1,getClass().getName(),initID, "D03",getClass().getName(),version);
                // Cleared only after the listeners are started; a failed configuration leaves it
                // set through terminate.
                log.inConfig = false;
            } else {
                log.logConfigError("D04",getClass().getName(),null);
                terminate();
            }
        } catch (Throwable t) {
            log.logConfigError("D05",getClass().getName(),null);
            log.exception(this, t);
            log.close();
            System.exit(0);
        }
    }
    /** Finds the configuration file name from the command line.  If not specified,
     *  the default is kept.  Accepts either '-configfile name' or just the name.
     */
    protected void initialize(String[] args) {
        // Only the first argument is used. It is either the -configfile option (an abbreviation
        // accepted by TokenUtil.abbrev with length 2 or more) followed by the name, or the name
        // alone, e.g. "-configfile site.ini" or "site.ini". A lone option with nothing after it is
        // itself taken as the file name, and later arguments are ignored.
        boolean needconfig = true;

        // find configfile - allow override of this
        for (int i = 0; i < args.length; i++)
            if (needconfig) {
                // expect to find -config filename next
                if (i + 1 < args.length && TokenUtil.abbrev(args[i], "-configfile",2)) {
                    configname = args[i + 1];
                } else {
                    configname = args[i];
                }
                needconfig = false;
            }
    }
    /** Reads the configuration IniFile, then processes the data.
     *  Creates the Daemon stanza and sets other daemon tokens,
     *  then initializes the logging and other pluggables
     */
    public boolean config() {
        // The context must exist before DaemonPluggableWrap below creates any pluggable.
        createContext();
        IniFile ini = new IniFile(configname, log);
        if ( ini.isError() )
            return false;

        // Add the builtin admin handler stanza.
	String adminHandlerName = getAdminHandlerName();
	// Class objects are looked up by name once and cached in the static fields at the end of the
	// class.
	Class c = httpHandlerClass;
	if (c==null) {
	    try {
		c = Class.forName("com.ibm.webos.api.HttpHandler");
	    } catch (ClassNotFoundException cnfe) {
		throw new NoClassDefFoundError (cnfe.getMessage());
	    }
	    httpHandlerClass=c;
	}
	ini.addStanza("admin", adminHandlerName,c.getName());
        // We must add builtin Stanzas before we can do the verify
        if ( !addBuiltinStanzas(ini) )
            return false;

        // Checked again after the added stanzas.
        if ( ini.isError() )
            return false;
        // Order matters here. The daemon stanza fills portnames, loggernames and the stats and
        // failed-task names. Then the pluggables are created, and verifyPortnames uses them to
        // resolve machine, stats and failed-task pluggables. log.init comes last with the
        // configured logger names.
        if (! createDaemon(ini.get(daemonStanzaName)))
            return false;
        pluggables = new DaemonPluggableWrap(context, ini.iterateEntries());
        if (!pluggables.init())
            return false;
        if (!verifyPortnames())
            return false;
        if (!log.init(this, loggernames))
            return false;
        return true;
    }
    /** Return full class name of a class that provides access to server administration.
     */
    public String getAdminHandlerName() {
        return "com.ibm.webos.daemon.DaemonAdminHandler";
    }
    /** Creates a context for use by the Daemon and common HttpHandlers/HttpServicers. */
    protected void createContext() {
        // An existing context is kept, so only the first call creates one.
        if (context==null)
            context = new DaemonPluggableContext(this);

    }
    /** Gives package access to the pluggables. */
    DaemonPluggableWrap getPluggableWrap() {
        return pluggables;
    }

    /** Overriding method for subclasses add extra Stanzas to the processing stage. */
    public boolean addBuiltinStanzas(IniFile ini) {
        return true;
    }
    /** Processes the daemon stanza, if present, and verifies the daemon settings.
     *  Return false and print error messages if problems occur.
     */
    public boolean createDaemon(Properties s) {
        // A missing daemon stanza is only a warning; the field defaults are still checked by
        // verifyDaemon.
        if (s == null) {
            log.message(2,getClass().getName(),warnID, "D08",daemonStanzaName,null);
        } else {
            HashMap tokens = new HashMap(19);
            setConfigTokens(tokens);
            if (!verifyCompleteStanza(tokens, s))
                return false;
        }
        if (!verifyDaemon())
            return false;
        return true;

    }
    /** Set up daemon stanza tokens for subclasses */
    protected void setConfigTokens(Map tokens) {
        // Each setter returns true to accept the value; a field keeps its default when its token
        // is absent.
        tokens.put("port", new StringArrayTokenData() {
                protected boolean setValue(String[] value) {
                    portnames = value;
                    return true;
                }
            });
        tokens.put("logger", new StringArrayTokenData() {
                protected boolean setValue(String[] value) {
                    loggernames = value;
                    return true;
                }
            });
        tokens.put("home", new StringTokenData() {
                protected boolean setValue(String value) {
                    home = value;
                    return true;
                }
            });

        tokens.put("log-pluggable-classname-len", new IntTokenData() {
                protected boolean setValue(int value) {
                    plugClassLength = value;
                    return true;
                }
            });

        tokens.put("socks-host", new StringTokenData() {
                protected boolean setValue(String value) {
                    socksHost = value;
                    return true;
                }
            });

        tokens.put("socks-port", new IntTokenData() {
               protected boolean setValue(int value) {
                   socksPort = value;
                   return true;
               }
             });

        tokens.put("num-listen-threads", new IntTokenData() {
                protected boolean setValue(int  value) {
                    listenThreads = value;
                    return true;
                }
            });

        tokens.put("stats-interval", new FloatTokenData() {
                protected boolean setValue(float value) {
                    statsInterval = value;
                    return true;
                }
            });

        tokens.put("stats-consumer", new StringArrayTokenData() {
                protected boolean setValue(String[] value) {
                    statsConsumerNames = value;
                    return true;
                }
            });


        tokens.put("handle-failed-task", new StringTokenData() {
                protected boolean setValue(String value) {
                    failedTaskName = value;
                    return true;
                }
            });

        tokens.put("content-character-encoding", new StringTokenData() {
                protected boolean setValue(String value) {
                    contentEncoding = value;
                    return true;
                }
            });

        tokens.put("decode-url", new BooleanTokenData() {
                protected boolean setValue(boolean value) {
                    urlDecoding = value;
                    return true;
                }
            });

        //SSL keystore and truststore options
        tokens.put("keystore", new StringTokenData() {
                protected boolean setValue(String value) {
                    keyStore = value;
                    return true;
                }
            });

        tokens.put("keystore-pass", new StringTokenData() {
                protected boolean setValue(String value) {
                    keyStorePass = value;
                    return true;
                }
            });

        tokens.put("truststore", new StringTokenData() {
                protected boolean setValue(String value) {
                    trustStore = value;
                    return true;
                }
            });

        tokens.put("truststore-pass", new StringTokenData() {
                protected boolean setValue(String value) {
                    trustStorePass = value;
                    return true;
                }
            });

        //Use SSL
        tokens.put("ssl", new BooleanTokenData() {
                protected boolean setValue(boolean value) {
                    useSSL = value;
                    return true;
                }
            });

    }

    /** Verifies that the stanza data are valid. */
    protected boolean verifyDaemon() {
        // SOCKS settings are applied as system properties
        if (socksHost!=null) {
            // SOCKS settings become JVM-wide system properties and affect every socket in the
            // process. terminate removes them again. socksPort is used only when socksHost is set.
            String sockport = Integer.toString(socksPort);
            log.message(1,getClass().getName(),initID, "D01",socksHost,sockport);
            Properties props=System.getProperties();
            props.put("socksProxyPort",sockport);
            props.put("socksProxyHost",socksHost);
            System.setProperties(props);
        }
        if (!verifySSL())
            return false;

        if (!verifyHome())
            return false;

        // log pluggable info or not
        if (plugClassLength <= 0)
            plugLogClass = false;

        // Zero or negative values for stats-interval and num-listen-threads fail configuration. A
        // non-positive log-pluggable-classname-len is accepted and only turns off the class name
        // in plugin log lines.
        if (statsInterval <= 0.0F) {
            log.logConfigError("D06","stats-interval",Float.toString(statsInterval));
            return false;
        }
        if (listenThreads <= 0) {
            log.logConfigError("D06","num-listen-threads",Integer.toString(listenThreads));
            return false;
        }

        return true;
    }

    /** Verifies that all SSL related daemon stanza tokens are valid.
     *  Sets corresponding SSL system properties
     */
    protected boolean verifySSL() {

        //if no SSL props exist, asume none are needed
        if ((keyStore == null) && (keyStorePass == null) &&
                (trustStore == null) && (trustStorePass == null)) {
            // With none of the four store settings present this returns without checking the ssl
            // flag; listeners still follow useSSL.
            return true;
        }

        // A missing store setting is logged but does not fail configuration, since this method
        // always returns true. Without ssl=true the store settings are ignored.
        if (useSSL) {
            if (keyStore != null)
                System.setProperty( "javax.net.ssl.keyStore",keyStore );
            else
                log.logConfigError("D19","keystore",null);
            if (keyStorePass != null)
                System.setProperty( "javax.net.ssl.keyStorePassword", keyStorePass );
            else
                log.logConfigError("D19","keystore-pass",null);
            if (trustStore != null)
                System.setProperty( "javax.net.ssl.trustStore", trustStore );
            else
                log.logConfigError("D19","truststore",null);
            if (trustStorePass != null)
                System.setProperty( "javax.net.ssl.trustStorePassword", trustStorePass );
            else
                log.logConfigError("D19","truststore-pass",null);
            return true;
        }
        return true;
    }

    /** Verifies that the home directory is valid. */
    protected boolean verifyHome() {
        // a bit of normalizing for home
        if (home.charAt(home.length() - 1) == '/')
            home = home.substring(0, home.length() - 1);
        
        // and more normalizing that catches forward slashes on Win32
        home = home.replace('/', File.separatorChar);

	// home must be non-empty, or the charAt above throws. Only one trailing '/' is stripped, so
	// "/srv/web/" becomes "/srv/web", and on Windows "c:/srv/web" then becomes "c:\srv\web".
	File f = new File(home);
	if (!f.isDirectory()) {
	    log.logConfigError("D07",home,null);
	    return false;
	}

        return true;
    }
    /** Verifies that the port names are valid, and creates the stats consumers
     *  and the failed task handler.
     */
    protected boolean verifyPortnames() {
        boolean rc = true;

        // have to do after pluggables read&created
        if (portnames != null) {
            // convert from string names to integer nos
            portid = new int[portnames.length];
            inetid = new InetAddress[portnames.length];
            // Entry forms: "8080" gives port 8080 with a null address; "web1:8080" gives port 8080
            // with the address of the machine pluggable "web1".
            for (int i = 0; i < portnames.length; i++) {
                int index = portnames[i].indexOf(':');
                if (index == -1) {
                    portid[i] = getPort(portnames[i],0);
                    inetid[i] = null;
                } else {
                    portid[i] = getPort(portnames[i],index+1);
                    String s = portnames[i].substring(0,index);
                    Class c = machineClass;
                    if (c==null) {
                        try {
                            c = Class.forName("com.ibm.webos.plugin.Machine");
                        } catch (ClassNotFoundException cnfe) {
                            throw new NoClassDefFoundError(cnfe.getMessage());
                        }
                        machineClass=c;
                    }
                    // A PluggableException surfaces as InternalError; null here means no machine
                    // pluggable of that name.
                    Machine m = (Machine) getPluggableInternal( s, c);
                    if (m==null) {
                        log.logConfigError("D09",new Object[] {"machine", s,daemonStanzaName});
                        rc = false;
                    } else
                        inetid[i] = m.getAddress();
                }
                // A bad port (-1 from getPort) or an unknown machine marks failure, but the loop
                // goes on so every bad entry is logged.
                if (portid[i] == -1)
                    rc = false;
            }
        }

        // now build the StatsPluggable array
        if (statsConsumerNames!=null) {
            StatsPluggable[] statsConsumer = new StatsPluggable[statsConsumerNames.length];

            for (int i=0;i<statsConsumerNames.length;i++) {
                try {
                    Class c = statsPluggableClass;
                    if (c == null) {
                        try {
                            c = Class.forName("com.ibm.webos.api.stats.StatsPluggable");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        statsPluggableClass=c;
                    }

                    statsConsumer[i] = (StatsPluggable) context.getPluggable(statsConsumerNames[i],c);
                } catch (PluggableException pe) {
                    DaemonPluggableWrap.handlePluggableException(pe);
                }
                // Unlike the port checks, the first stats consumer that cannot be created stops
                // verification at once. A handled PluggableException leaves the slot null and
                // lands here.
                if (statsConsumer[i] == null) {
                    log.logConfigError("D09",new Object[] {"StatsPluggable",statsConsumerNames[i],daemonStanzaName});
                    return false;
                }
            }
            // Created here but started only by startThreads.
            statsThread = new StatsThread("stats",statsInterval,statsConsumer);
        }

        // now create the failed task handler.
        if (failedTaskName!=null) {
            try {
                Class c = handleFailedTaskClass;
                if (c == null) {
                    try {
                        c = Class.forName("com.ibm.webos.api.HandleFailedTask");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    handleFailedTaskClass=c;
                }
                failedTaskHandler = (HandleFailedTask) context.getPluggable(failedTaskName,c);
            } catch (PluggableException pe) {
                DaemonPluggableWrap.handlePluggableException(pe);
            }
            // A handled PluggableException leaves the handler null and fails configuration here.
            if (failedTaskHandler==null) {
                log.logConfigError("D09",new Object[] {"failed-task-handler",failedTaskName,daemonStanzaName});
                return false;
            }
        }

        return rc;
    }

    /** Gets the port corresponding to an entry in the portlist */
    public static int getPort(String arg, int index) {
        // index skips a "machine:" prefix. The rest must be a whole decimal integer, or D10 is
        // logged and -1 returned. The port range is not checked here.
        String portn = arg.substring(index);
        try {
            return Integer.parseInt(portn);
        } catch (NumberFormatException e) {
            log.logConfigError("D10",arg,portn);
            return -1;
        }
    }

    /** Gets the first Port in this servers port list.
     * If no port list presented, returns the default.
     */
    public String getFirstPort() {
        // Returns the raw first entry, which may be "machine:port" rather than a bare number.
        if (portnames==null)
            return Integer.toString(defaultPort);
        else
            return portnames[0];
    }


    /** Finds the pluggable creator for a stanza, or returns null for
     *  special stanzas such as the daemon stanza.
     */
    DaemonPluggableCreator getCreatorFor( Properties prop) throws ClassNotFoundException {
        // Returns null for the daemon stanza, which has no pluggable.
        if ( createSpecialStanza(prop) )
            return null;
        String type = prop.getProperty(DaemonKeywords.typeKey);
        return getCreatorFor(type);
    }
    /** Returns true if the stanza isn't actually a pluggable, such as the daemon stanza.
     */
    public boolean createSpecialStanza(Properties prop) {
        String name = prop.getProperty(DaemonKeywords.nameKey);
        // A stanza without a name is never special.
        if (name == null)
            return false;
        if (name.equals(daemonStanzaName))
            return true;
        return false;
    }
    /** Get the pluggable creator for a type, creating and caching it if needed */
    DaemonPluggableCreator getCreatorFor(String type) throws ClassNotFoundException {
        // try to find in cache, and if can't find a new one, add to cache
        DaemonPluggableCreator creator = (DaemonPluggableCreator) creators.get( type);
        // One creator per type, shared by every stanza of that type.
        if (creator == null) {
            creator = new DaemonPluggableCreator(type);
            creators.put(type, creator);
        }
        return creator;
    }
    /**  Creates listener thread instances per entry in port list */
    protected void startThreads() {
        if (portnames != null) {
            // All listeners share one FIFO queue with listenThreads workers, so the count applies
            // to the whole server, not per port.
            lthreads = new HttpListener[portnames.length];
            FIFODispatcherQueue listenQueue=new FIFODispatcherQueue("Http",listenThreads,log);

            for (int i = 0; i < portnames.length; i++) {
                if(!useSSL)
                  lthreads[i] = new HttpListener(portid[i],inetid[i],this, listenQueue);
                else
                  lthreads[i] = new HttpsListener(portid[i],inetid[i],this, listenQueue);

                lthreads[i].start();
            }
        } else {
            // Without a port list a single listener uses defaultPort and its own listenThreads
            // count.
            lthreads = new HttpListener[1];
            if(!useSSL)
                lthreads[0] = new HttpListener(defaultPort,this,listenThreads);
            else
                lthreads[0] = new HttpsListener(defaultPort,this,listenThreads);

            lthreads[0].start();
        }
        // The deferred queue and the stats thread start only after the listeners.
        if (deferQueue != null)
            deferQueue.start();
        if (statsThread != null)
            statsThread.start();
    }

    /** Collects the stats of all pluggables that produce stats, and of the deferred queue.
     * @return an array of Stats objects.
     */
    public Stats[] getStats() {
        ArrayList list = new ArrayList();
        Stats[] stats = null;
        for (Iterator it = pluggables.values();it.hasNext();) {
            DaemonPluggableConfig c = (DaemonPluggableConfig) it.next();
            // A producer whose getStats throws is logged and skipped, so the others are still
            // reported. The deferred queue's stats, if any, come last.
            try {
                Pluggable p = c.getPluggable();
                if (p instanceof StatsProducer) {
                    try {
                        list.add(((StatsProducer) p).getStats());
                    } catch (Throwable e) {
                        log.exception(e);
                    }
                }
            } catch (PluggableException pe) {
                DaemonPluggableWrap.handlePluggableException(pe);
            }
        }
        if (deferQueue != null)
            list.add(deferQueue.getStats());
        stats = new Stats[list.size()];
        list.toArray(stats);


        return stats;
    }
    /** Tells the failed task handler to handle this task if the daemon instance has one.
     * Otherwise this call does nothing.
     * @param name the name passed to the handler.
     * @param t the task.
     */
    public static void handleFailedTask(String name, Task t) {
        // Requires run to have set theDaemon. Without a handle-failed-task setting the task is
        // dropped silently.
        if (theDaemon.failedTaskHandler != null)
            theDaemon.failedTaskHandler.handleFailedTask(name,t);
    }
    /**  Services the request with its handler and logs one access line.
     *
     *   @param httpRequest The HTTP request sent in by the browser
     *   @param httpResponse the HTTP response object to write to
     */
    public void service(HttpServerRequest httpRequest, HttpServerResponse httpResponse) {
        HttpHandler hand = getHandler(httpRequest,httpResponse);
        if (hand!=null)
            hand.service(httpRequest,httpResponse);
        else
            log.message(4,getClass().getName(),errorID,"D11",httpRequest.getRequestURI(),null);
        // Read after the handler has run; when no handler matched it is whatever the 404 response
        // holds.
        int ss = httpResponse.getContentLen();

        StringBuffer logResponseBuffer = new StringBuffer();
        logResponseBuffer.append(httpRequest.getRemoteAddr());
        logResponseBuffer.append(" \"");
        logResponseBuffer.append(httpRequest.getMethod());
        logResponseBuffer.append(" ");
        logResponseBuffer.append(httpRequest.getRequestURI());
        logResponseBuffer.append(" ");
        logResponseBuffer.append(httpRequest.getProtocol());
        logResponseBuffer.append("\" ");
        logResponseBuffer.append(httpResponse.getStatus());
        logResponseBuffer.append(" ");
        logResponseBuffer.append(String.valueOf(ss));
        log.text(34359738368L, getClass().getName(), "Webserver",
                logResponseBuffer.toString(), null);
    }
    public HttpHandler getHandler(HttpServerRequest req, HttpServerResponse resp) {
        // locate the servlet handler to use for this data
        HttpHandler handler = null;
        int i;
        String uri = req.getRequestURI();
        String matchUri = uri;

        // first strip any query string
        int j = matchUri.indexOf('?');

        // Only a '?' after the first character is split off, and it is the first '?': for "/a?b?c"
        // the path becomes "/a" and the query string "b?c".
        if (j > 0) {
            matchUri = matchUri.substring(0, j);
            req.setQueryString(uri.substring(j + 1));
            uri = matchUri;
        }

        // Walks up one path level per pass. For "/servlink/mydocs/home.html" it tries that whole
        // URI, then "/servlink/mydocs", then "/servlink", and stops there because the last '/' is
        // at index 0. "/" itself is tried only when it is the whole URI.
        while (true) {
            // Try to get the handler for the target request URI
            handler = getHttpHandler(matchUri);
            if (handler != null)
                break;
            // If no handler and not the default handler, try to match successive
            // directory levels.
            i = matchUri.lastIndexOf('/');
            if ((i == -1) || (i == 0))
                break; // Stop at the top level.
            matchUri = matchUri.substring(0, i);
        }
        // The 404 is set here, so when no handler is found service() only logs and the response
        // already carries the status.
        if (handler == null) {
            resp.setStatus(404);
        } else {
            // On a prefix match the unmatched tail becomes the path and the prefix the servlet
            // path. For "/servlink/mydocs/home.html" matched at "/servlink", the path is
            // "/mydocs/home.html" and the servlet path "/servlink". An exact match leaves both
            // unset.
            if (!uri.equals(matchUri)) {
                req.setPath(uri.substring(matchUri.length()));
                req.setServletPath(matchUri);
            }
        }
        return handler;
    }

    protected HttpHandler getHttpHandler(String id) {
        try {
            HttpHandler rc =  pluggables.getHttpHandler(id);
            // A stanza ID without the leading slash also matches, so "servlink" serves
            // "/servlink". The id must be non-empty, since charAt(0) is read.
            if (rc == null && id.charAt(0)=='/')
                    rc = pluggables.getHttpHandler(id.substring(1));
                return rc;
        } catch (PluggableException e) {
            // PluggableException is checked; it is rethrown unchecked so request handling need not
            // declare it.
            throw new IllegalStateException("Unexpected error retrieving " + DaemonKeywords.HANDLER + ": " + e.toString());
        }
    }

    protected Pluggable getPluggableInternal(String id, Class c) {
        try {
            // Wrapped in InternalError because configuration errors cannot go to the logger yet.
            return context.getPluggable( id, c);
        } catch (PluggableException pe) {
            // before log initialization we need to report problems in creating supporting pluggable
            throw new InternalError(pe.getMessage());
        }
    }
    /** Retrieves the context for expert pluggables that expect their utilities to be configurable too... */
    public DaemonPluggableContext getContext() {
        return context;
    }
    /**  Sets any logger pluggable associated with the server.
     */
    public void setLog(String name) {
        // Same wrapping as getPluggableInternal, for the same reason.
        try {
            pluggables.setLog(name);
        } catch (PluggableException pe) {
            // before log initialization we need to report problems in creating supporting pluggable
            throw new InternalError(pe.getMessage());
        }
    }
    /**  Returns the server info: the class name followed by the version.
     */
    protected String getServerInfo() {
        // For example "com.ibm.webos.daemon.Daemon(Unknown)" while version is unset.
        return getClass().getName()+"("+version+")";
    }
    /**  Returns the external ID of the current thread.  Subclasses should
     *   override this to get their environment specific identification.
     */
    protected String getExternalID(String id) {
        return null;
    }
    /** Shuts down from a separate thread after a short delay */
    public void queueTerminate() {
        // The caller returns at once, and shutdown runs about a second later on a new thread. An
        // interrupted sleep is ignored.
        Thread t = new Thread() {

                public void run() {
                    try {
                        // wait a second before shutting down.
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                    }
                    // try to give thread scheduler a shot at running
                    // us, rather than any additional ones we've created.
                    Thread.yield();
                    shutdown();
                }
        };
        t.start();
    }
    public void terminate() {
        log.message(1,getClass().getName(),exitID, "D14",null);
        // Pluggables are destroyed before the listeners. The process always exits with status 0.
        if (pluggables != null)
            pluggables.destroy();
        if (lthreads != null) {
            log.message(1,getClass().getName(),exitID, "D15",null);
            // The SOCKS properties are removed only when listeners were started.
            Properties props=System.getProperties();
            props.remove("socksProxyPort");
            props.remove("socksProxyHost");
            System.setProperties(props);

            for (int i = 0; i < lthreads.length; i++)
                lthreads[i].destroy();
        }
        log.message(1,getClass().getName(),exitID, "D16",getClass().getName(),version);
        log.close();
        System.exit(0);
    }
    // Waits for subclass shutdown work to complete, then terminates.
    public final void shutdown() {
        // The static flag is set before the subclass work begins, and terminate runs only after
        // waitForCompletion returns.
        shutdown = true;
        WaitObject wcnt = new WaitObject();
        shutdown(wcnt);
        wcnt.waitForCompletion();
        terminate();
    }
    /** Returns an ObjectStoreInterface implementation object from an ObjectStore ID.
     *  Only needed in subclasses.
     */
    public ObjectStoreInterface getObjectStoreFromID(String ID, BaseContent c) {
        return null;
    }
    /** Hook for subclasses to do their shutdown work before the daemon terminates. */
    public void shutdown(WaitObject wcnt) {
    }

    /**
     *  Starts and runs the web server.  Any command line arguments are passed to the <code>run</code>
     * method.
     */
    public static void main(String args[]) {
        Daemon d = new Daemon();
        d.run(args);
    }

    /**
    Verifies use of tokens

    @param tokens a Map of the permissible tokens.
    @param p the stanza properties to verify.
    @return true if all tokens in the stanza are permissible and valid; otherwise the
                        errors are logged and false is returned.
    */
    public static boolean verifyCompleteStanza(Map tokens,Properties p) {
        try {
            // A null result means every token in the stanza is known. Otherwise the unknown names
            // are logged together, joined by ", ".
            String[] others = TokenUtil.verifyStanza(tokens,p);
            if (others==null)
                return true;
            log.logConfigError("D17",IniFile.getIniFileInfo(p),StringUtil.concat(others,", "));
            return false;
        } catch (ParseTokenException e) {
            // The exception may carry one nested error per bad token; each is logged under its own
            // key.
            if ( e.errors!=null ) {
                ParseTokenException[] ees = e.errors;
                for (int i=0;i<ees.length;i++) {
                    log.logConfigError("D18",ees[i].key,ees[i].getMessage());
                }
                return false;
            } else {
                log.logConfigError("D18","token",e.getMessage());
                return false;
            }
        }
    }

    /**
    Returns an OutputStreamWriter for an OutputStream, using the encoding specified in the configuration.  Defaults to the
    native encoding if none or an unsupported one was specified.

    @param out the OutputStream.
    @return an OutputStreamWriter based on the encoding (or lack of one) specified in the configuration.
    */
    public static OutputStreamWriter getEncodedOutputStreamWriter(OutputStream out) {
	String encoding = theDaemon.contentEncoding;

	// An unsupported encoding is warned about on every call, and the platform default is used
	// instead.
	if (encoding != null) {
            try {
		return new OutputStreamWriter(out,encoding);
            }
	    catch (UnsupportedEncodingException e) {
                log.text(2L,null,"Warning","Exception using specified content encoding {0}, default will be used.",encoding,null);
            }
        }
        return new OutputStreamWriter(out);
    }

    /**
    Returns an InputStreamReader for an InputStream, using the encoding specified in the configuration.  Defaults to the
    native encoding if none or an unsupported one was specified.

    @param in the InputStream.
    @return an InputStreamReader based on the encoding (or lack of one) specified in the configuration.
    */
    public static InputStreamReader getEncodedInputStreamReader(InputStream in) {
	String encoding = theDaemon.contentEncoding;

	if (encoding != null) {
            try {
		return new InputStreamReader(in,encoding);
            }
	    catch (UnsupportedEncodingException e) {
                log.text(2L,null,"Warning","Exception using specified content encoding {0}, default will be used.",encoding,null);
            }
        }
        return new InputStreamReader(in);
    }

    /**
     * Filled lazily by the config and port checks above from Class.forName.
     */
    static Class httpHandlerClass;
    static Class machineClass;
    static Class statsPluggableClass;
    static Class handleFailedTaskClass;
}
