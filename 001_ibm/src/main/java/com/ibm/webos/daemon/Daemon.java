/*
 * Starts an HTTP server from an INI configuration file and routes each request to a configured
 * handler. run records the start time, publishes the instance in the static theDaemon, and takes
 * the config file name from the arguments. config then builds the pluggable context, reads the
 * file, adds an admin handler stanza, and applies the daemon stanza's tokens to fields. It also
 * initializes pluggables, resolves ports, stats consumers and the failed-task handler, and
 * initializes logging; listener threads start only if every step succeeded. service picks a
 * handler by longest URI path prefix and writes an access log line, and shutdown waits on a
 * WaitObject before terminate releases pluggables and listeners and exits the JVM.
 */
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

/**
 * The Daemon class provides the core functionality of a web server.
 * The server consists of a set of  protocol listener threads which
 * accept requests from network connections and an associated set
 * of handler threads.
 */
public class Daemon implements HttpServicer,  LogMsgType, DaemonLog
{
   /**
    * Shared static logger used by instances and static helpers alike; run clears its inConfig flag
    * only after the listener threads have been started.
    */
   public static final DaemonLogger log = new DaemonLogger();
   /**
    * Set to true by shutdown() before the wait-and-terminate sequence begins.
    */
   public static boolean shutdown = false;

   /**
    * Assigned in run; handleFailedTask and the getEncoded... helpers dereference it, so calling
    * them before run throws NullPointerException.
    */
   public static Daemon theDaemon;
   public static final String initID = "Init";
   public static final String exitID = "Exit";
   public static final String errorID = "Error";
   public static final String warnID = "Warning";
   public static final String errorConfigID = "ErrorConfig";
   public static final String exceptID = "Exception";

   public static String version = "Unknown";
   /**
    * The name of the daemon tuple in the WebOS configuration file
    */
   public static String daemonStanzaName = "daemon";
   /**
    * The port number that is used when a port number is not specified in the daemon tuple
    */
   public static int defaultPort = 7049;

   /**
    * Defaults to the JVM working directory; the home token can replace it, and verifyHome
    * normalizes it and requires it to be an existing directory.
    */
   public String home = System.getProperty("user.dir");

   /**
    * Cleared by verifyDaemon when plugClassLength is zero or negative.
    */
   public boolean plugLogClass = true;
   /**
    * Worker count for the dispatcher queue built in startThreads; verifyDaemon rejects values of
    * zero or less.
    */
   public int listenThreads = 10;
   public int plugClassLength = 20;
   /**
    * When non-null, verifyDaemon copies this host and socksPort into the JVM-wide socksProxyHost
    * and socksProxyPort system properties.
    */
   public String socksHost = null;
   public int socksPort = 1080;

   /**
    * Null until startThreads. It then holds one listener per configured port entry, or a single
    * default-port listener; terminate checks it for null before destroying listeners.
    */
   protected HttpListener[] lthreads;

  /**
   * maximum number of times to retry the same task after a failure.
   */
  public int maxRetry = -1;

  /**
   * name of a class which implements com.ibm.webos.api.HandleFailedTask
   * which can be used to handle tasks which failed repeatedly.
   * @see com.ibm.webos.api.HandleFailedTask
   */
  public String failedTaskName=null;

  /**
   * object implementing com.ibm.webos.api.HandleFailedTask which will
   * be used to handle tasks which failed repeatedly.
   * @see com.ibm.webos.api.HandleFailedTask
   */
  protected HandleFailedTask failedTaskHandler=null;

  /**
   * name of the character encoding to be used for both input and output
   * data.
   * default = null, meaning that the platform default is used.
   * @see java.io.OutputStreamWriter
   * @see java.io.InputStreamReader
   */
 public String contentEncoding = null;

  /**
   * true indicates that URL-to-Java decoding will be performed on
   * attributes.  Default=true.
   */
  public boolean urlDecoding = true;

  /**
   * Started in startThreads and its stats appended in getStats, in both cases only when non-null.
   */
  protected DeferredDispatcher deferQueue = null;
  /**
   * Created in verifyPortnames only when stats-consumer names are configured, and started later by
   * startThreads.
   */
  protected StatsThread statsThread = null;
  /**
   * Must be greater than zero; verifyDaemon fails configuration otherwise.
   */
  protected float statsInterval = ((float)5.0);
  protected String[] statsConsumerNames = null;

   /**
    * Replaced by initialize from the command line; the default applies when no arguments are
    * given.
    */
   protected String configname = "daemon.ini";
   protected String logname = "daemon.log";
   protected String[] loggernames = null;

   public String starttime;

   /**
    * Raw values of the port token; each entry is either a number such as "8080" or
    * "machine:number", where machine names a Machine pluggable.
    */
   protected String[] portnames = null;
  /**
   * Parallel to portnames: parsed port numbers, with -1 for an entry that failed to parse.
   */
  protected int[] portid;
  /**
   * Parallel to portnames: the Machine's address for "machine:number" entries, null for bare
   * numbers.
   */
  protected java.net.InetAddress[] inetid;
  protected DaemonPluggableContext context = null;
  protected DaemonPluggableWrap pluggables;

   /**
    * Cache of creators keyed by pluggable type, filled lazily by getCreatorFor(String).
    */
   public HashMap creators = new HashMap();

  /**
   * Selects HttpsListener instead of HttpListener for every listener in startThreads.
   */
  protected boolean useSSL = false;

   /**
   * Construct a new Daemon object
   */
   public Daemon()
   {
   }

   /**
    * Startup sequence: log the start, stamp starttime, publish theDaemon, parse arguments,
    * configure, then start threads; a failed config path ends in terminate, which exits the JVM.
    */
   public void run(String[] args)
   {
     try {
       log.message(1L, this.getClass().getName(), "Init", "D02", this.getClass().getName(), version);

        SimpleDateFormat dateFormatter = new SimpleDateFormat();
         dateFormatter.applyPattern("MM/dd/yyyy HH:mm:ss");  //e.g., 10/01/1999 17:50:13
         starttime = dateFormatter.format(new Date());

       // Assigned before config() so static members that read theDaemon can be reached during
       // configuration.
       theDaemon=this;
       initialize(args);

       if (config()) {
           startThreads();
           log.message(1L, this.getClass().getName(), "Init", "D03", this.getClass().getName(), version);
           log.inConfig = false;
         }
       else {
         log.logConfigError("D04", this.getClass().getName(), null);

         // terminate never returns; it calls System.exit.
         terminate();
       }
     }
     catch(Throwable e) {
       // Any Throwable during startup is logged with its stack, the log is closed, and the JVM
       // exits with status 0.
       log.logConfigError("D05", this.getClass().getName(), null);

       log.exception(this, e);
       log.close();
       System.exit(0);
     }

   }

   /**
    * Only the first argument is consulted. If it matches the -configfile keyword (per
    * TokenUtil.abbrev) and another argument follows, that next argument is the file name;
    * otherwise the first argument itself is the file name. For example ["-configfile","my.ini"]
    * gives my.ini, and ["my.ini","x"] also gives my.ini. With no arguments, daemon.ini stays.
    */
   protected void initialize(String[] args) {
     boolean needconfig = true;
     for (int i=0; i<args.length; ++i) {
       if (needconfig) {
         if (i+1 < args.length && TokenUtil.abbrev(args[i], "-configfile", 2))
           configname = args[i+1];
         else
           configname = args[i];

         needconfig = false;
       }
     }
   }

   /**
    * Read, parse, and implement configuration and reserve ports.
    */
   public boolean config()
   {
      // Context must exist before pluggables and lookups in verifyPortnames use it; createContext
      // makes it only once.
      createContext();

      IniFile ini = new IniFile(configname, log);
      // A file that fails to load or parse stops configuration before any stanza is applied.
      if (ini.isError())
         return false;

      // Add the admin http handler
        String adminHandlerName = getAdminHandlerName();
        // Lazily caches the HttpHandler Class in a static field; a missing class becomes
        // NoClassDefFoundError.
        Class c = httpHandlerClass;
          if (c == null) {
            try {
              c = Class.forName("com.ibm.webos.api.HttpHandler");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }
            httpHandlerClass = c;
          }
        // Registers a stanza named admin pairing getAdminHandlerName() with the HttpHandler
        // interface name, so the admin console is configured like any other handler.
        ini.addStanza("admin", adminHandlerName , c.getName());

      // Subclass hook; ini is checked again afterwards because added stanzas can set its error
      // state.
      if (!addBuiltinStanzas(ini)) return false;
      if (ini.isError())
        return false;

      // The daemon stanza is applied before pluggables are built, so ports, loggers, home and the
      // other fields hold their configured values first; a missing stanza yields null and only a
      // warning.
      if (!createDaemon(ini.get(daemonStanzaName)))
        return(false);

      // Wraps every stanza entry of the file; init failure stops configuration.
      pluggables = new DaemonPluggableWrap(context, ini.iterateEntries());
      if (!pluggables.init())
        return false;

      // Runs after pluggables.init because it looks up Machine, StatsPluggable and
      // HandleFailedTask pluggables through the context.
      if (!verifyPortnames())
        return(false);

      // Logging is initialized last, with the logger names read from the daemon stanza.
      if (!log.init(this, loggernames))
        return(false);

      return(true);
   }

   /**
    * Return the name of the admin handler class, which must be a subclass
    * of DaemonPluggable and implement HttpHandler.
    */
   public String getAdminHandlerName()
   {
     return "com.ibm.webos.daemon.DaemonAdminHandler";
   }

   protected void createContext()
   {
      // Idempotent: a context made earlier, for example by a subclass, is kept.
      if (context==null)
         context = new DaemonPluggableContext(this);
   }

   DaemonPluggableWrap getPluggableWrap()
   { return(pluggables); }

   /**
    * Hook for stuff to be added after default stanzas have been created.
    * Returns true if initialization should continue.
    */
   public boolean addBuiltinStanzas(IniFile ini)
   { return(true); }

   /**
    * Applies the daemon stanza's tokens to fields; with no stanza the defaults remain, but
    * verifyDaemon still validates them.
    */
   public boolean createDaemon(Properties props)
   {
      if (props == null)
         log.message(2L, this.getClass().getName(), "Warning", "D08", daemonStanzaName, null);
      else {
         HashMap tokens = new HashMap(19);
         setConfigTokens(tokens);
         if (!verifyCompleteStanza(tokens, props))
            return(false);
      }

      if (!verifyDaemon())
         return(false);

      return(true);
   }

   /**
    * Maps each accepted key of the daemon stanza to a token parser whose setValue writes one
    * field; returning true accepts the value. Keys absent from this map are reported as unknown by
    * verifyCompleteStanza, so a subclass adding keys must override this method and call it.
    */
   protected void setConfigTokens(Map tokens)
   {
      tokens.put("port",
             new StringArrayTokenData() {
              protected boolean setValue(String[] value) {
                portnames = value;
                return(true);
              }
            }
         );
      tokens.put("logger",
             new StringArrayTokenData() {
              protected boolean setValue(String[] value) {
                loggernames = value;
                return(true);
              }
            }
         );
      tokens.put("home",
             new StringTokenData() {
              protected boolean setValue(String value) {
                home = value;
                return(true);
              }
            }
         );
      tokens.put("log-pluggable-classname-len",
             new IntTokenData() {
              protected boolean setValue(int value) {
                plugClassLength = value;
                return(true);
              }
            }
         );
      tokens.put("socks-host",
             new StringTokenData() {
              protected boolean setValue(String value) {
                socksHost = value;
                return(true);
              }
            }
         );
      tokens.put("socks-port",
             new IntTokenData() {
              protected boolean setValue(int value) {
                socksPort = value;
                return(true);
              }
            }
         );
      tokens.put("num-listen-threads",
             new IntTokenData() {
              protected boolean setValue(int value) {
                listenThreads = value;
                return(true);
              }
            }
         );
       tokens.put("stats-interval",
             new FloatTokenData() {
              protected boolean setValue(float value) {
                statsInterval = value;
                return(true);
              }
            }
         );
       tokens.put("stats-consumer",
             new StringArrayTokenData() {
              protected boolean setValue(String[] value) {
                statsConsumerNames = value;
                return(true);
              }
            }
         );
      tokens.put("handle-failed-task",
             new StringTokenData() {
              protected boolean setValue(String value) {
                failedTaskName = value;
                return(true);
              }
            }
         );
      tokens.put("content-character-encoding",
             new StringTokenData() {
              protected boolean setValue(String value) {
                contentEncoding = value;
                return(true);
              }
            }
         );
      tokens.put("decode-url",
             new BooleanTokenData() {
              protected boolean setValue(boolean value) {
                urlDecoding = value;
                return(true);
              }
            }
         );
         tokens.put("SSL",
             new BooleanTokenData() {
              protected boolean setValue(boolean value) {
                useSSL = value;
                return(true);
              }
            }
         );
   }

   /**
    * Applies SOCKS settings and validates home, the class-name length, stats-interval and
    * num-listen-threads; the first failed check returns false.
    */
   protected boolean verifyDaemon()
   {
      if (socksHost != null)
      {
         String sockport = Integer.toString(socksPort);
         log.message(1L, this.getClass().getName(), "Init", "D01", socksHost, sockport);

         // System properties are JVM-wide, so the SOCKS proxy affects every socket the process
         // opens; terminate removes them again.
         Properties props = System.getProperties();
         props.put("socksProxyPort", sockport);
         props.put("socksProxyHost", socksHost);
         System.setProperties(props);
      }

      if (!verifyHome())
         return(false);

      if (plugClassLength <= 0)
         plugLogClass = false;

      if (statsInterval <= 0) {
         log.logConfigError("D06", "stats-interval", Float.toString(statsInterval));

         return(false);
      }

      if (listenThreads <= 0) {
         log.logConfigError("D06", "num-listen-threads", Integer.toString(listenThreads));

         return(false);
      }


      return(true);
   }

   /**
    * Drops one trailing '/', converts '/' to the platform separator and requires a directory. For
    * example "/srv/web/" becomes "/srv/web", or "\srv\web" on Windows. home must be non-empty here
    * because charAt reads its last character.
    */
   protected boolean verifyHome()
   {
      if (home.charAt(home.length()-1) == '/') {
         home = home.substring(0, home.length()-1);
      }

      home  = home.replace('/', File.separatorChar);
      File f = new File(home);
      if (!f.isDirectory()) {
         log.logConfigError("D07", home, null);

         return(false);
      }

      return(true);
   }

   /**
    * Resolves port entries into portid and inetid, then builds the stats thread and the
    * failed-task handler. Port errors set rc to false but the loop continues, so every bad entry
    * is logged; a missing stats consumer or failed-task handler returns false immediately.
    */
   protected boolean verifyPortnames()
   {
      boolean rc = true;

      if (portnames != null) {
         portid = new int[portnames.length];
         inetid = new InetAddress[portnames.length];

      for (int i=0; i < portnames.length; ++i) {
        // For "host1:8080", index is 5: the port is parsed from index 6 ("8080") and "host1" is
        // looked up as a Machine pluggable. For "8080", index is -1 and the whole string is the
        // port.
        int index = portnames[i].indexOf(':');
        if (index == -1) {
            portid[i] = getPort(portnames[i], 0);
            inetid[i] = null;
          }
          else {
            portid[i] = getPort(portnames[i], index+1);
            String s = portnames[i].substring(0, index);

            Class c = machineClass;
              if (c == null) {
                try {
                  c = Class.forName("com.ibm.webos.plugin.Machine");
                } catch (ClassNotFoundException e) {
                  throw new NoClassDefFoundError(e.getMessage());
                }
                machineClass = c;
              }
            // getPluggableInternal turns a PluggableException into InternalError; a null result
            // means no such Machine and fails configuration.
            Machine m = (Machine) getPluggableInternal(s, c);
            if (m == null)
        {
               log.logConfigError("D09", new Object[] { "machine", portnames[i].substring(0, index), daemonStanzaName });

          rc = false;
        }
            else
              inetid[i] = m.getAddress();
          }

          if (portid[i] == -1)
            rc = false;
        }
      }
      if (statsConsumerNames != null) {
        StatsPluggable[] statsConsumer = new StatsPluggable[statsConsumerNames.length];
          for (int i = 0; i < statsConsumerNames.length; i++) {
            try {
              int idx = i;
              DaemonPluggableContext context = this.context;
              String s = statsConsumerNames[i];
              Class c = statsPluggableClass;
                if (c == null) {
                  try {
                    c = Class.forName("com.ibm.webos.api.stats.StatsPluggable");
                  } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                  }
                  statsPluggableClass = c;
                }
              // A PluggableException leaves this slot null, which the check below reports as a
              // configuration error.
              statsConsumer[idx] = (StatsPluggable) context.getPluggable(s, c);
            } catch (PluggableException e) {
              DaemonPluggableWrap.handlePluggableException(e);
            }
            if (statsConsumer[i] == null) {
              log.logConfigError("D09", new Object[] { "StatsPluggable", statsConsumerNames[i], daemonStanzaName });

              return(false);
            }
          }
          // The thread is created here but started only in startThreads.
          statsThread = new StatsThread("stats", statsInterval, statsConsumer);
        }

      if (failedTaskName!=null) {
         try {
           DaemonPluggableContext context = this.context;
           // This local copy shadows the field with the same value.
           String failedTaskName = this.failedTaskName;
           Class c = handleFailedTaskClass;
                if (c == null) {
                  try {
                    c = Class.forName("com.ibm.webos.api.HandleFailedTask");
                  } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                  }
                  handleFailedTaskClass = c;
                }
           failedTaskHandler = (HandleFailedTask) context.getPluggable(failedTaskName, c);
         } catch (PluggableException e) {
           DaemonPluggableWrap.handlePluggableException(e);
         }
         if (failedTaskHandler == null) {
           log.logConfigError("D09",new Object[] { "failed-task-handler", failedTaskName, daemonStanzaName });

              return(false);
            }
        }
      return(rc);
      }

   /**
    * Parses the port from position index of arg; a non-numeric value logs D10 and returns -1,
    * which verifyPortnames treats as failure. Only numeric form is checked, so "99999" or "-5"
    * pass.
    */
   public static int getPort(String arg, int index)
   {
     String portn = arg.substring(index);
     try {
       return(Integer.parseInt(portn));
     }
     catch (NumberFormatException e) {

       log.logConfigError("D10", arg, portn);

       return(-1);
     }
   }

   /**
    * Returns the raw first entry, which may still carry a "machine:" prefix; without a port token
    * it returns defaultPort as text.
    */
   public String getFirstPort()
   {
     if (portnames == null)
       return(Integer.toString(defaultPort));
     else
       return(portnames[0]);
   }

   /**
    * Returns null for stanzas handled specially (the daemon stanza), so no pluggable creator is
    * made for them; otherwise the creator is chosen by the stanza's type property.
    */
   DaemonPluggableCreator getCreatorFor(Properties prop)
      throws ClassNotFoundException
   {
     if (createSpecialStanza(prop))
        return(null);

     String type = prop.getProperty(DaemonKeywords.typeKey);
     return(getCreatorFor(type));
  }

   /**
    * Only a stanza whose name equals daemonStanzaName counts as special; a stanza without a name
    * is not special.
    */
   public boolean createSpecialStanza(Properties prop)
   {
     // See if this is a stanza that we special-case
     String name = prop.getProperty(DaemonKeywords.nameKey);
     if (name == null)
        return(false);

     if (name.equals(daemonStanzaName))
        return(true);

     return(false);
   }

   /**
    * Creates one DaemonPluggableCreator per type on first request and reuses it afterwards; the
    * HashMap is not synchronized.
    */
   DaemonPluggableCreator getCreatorFor(String type) throws ClassNotFoundException
   {
      DaemonPluggableCreator creator =
         (DaemonPluggableCreator) creators.get(type);

      if (creator == null) {
         creator = new DaemonPluggableCreator(type);
         creators.put(type, creator);
      }

      return(creator);
   }
//
// Threads
//
   protected void startThreads()
   {
      // All configured ports share one FIFODispatcherQueue with listenThreads workers, so the
      // thread count bounds concurrent requests across all ports.
      if (portnames != null)
      {
         lthreads = new HttpListener[portnames.length];
         FIFODispatcherQueue listenQueue =
            new FIFODispatcherQueue("Http", listenThreads, log);
         for (int i=0; i < portnames.length; ++i)
         {
            if (!useSSL)
               lthreads[i] = new HttpListener(portid[i], inetid[i], this, listenQueue);
            else
               lthreads[i] = new HttpsListener(portid[i], inetid[i], this, listenQueue);
            lthreads[i].start();
         }
      }
      else
      {
         // Without a port token, a single listener is made on defaultPort through the constructor
         // that takes the thread count.
         lthreads = new HttpListener[1];
         if (!useSSL)
            lthreads[0] = new HttpListener(defaultPort, this, listenThreads);
         else
            lthreads[0] = new HttpsListener(defaultPort, this, listenThreads);
         lthreads[0].start();
      }

      if (deferQueue != null)
      {
         deferQueue.start();
      }

     if (statsThread != null)
      {
        statsThread.start();
      }
   }

   /**
    * Collects stats from every pluggable implementing StatsProducer; a Throwable from one producer
    * is logged and skipped so the rest still report. The defer queue's stats come last, and with
    * no producers the result is an empty array.
    */
   public Stats[] getStats()
   {
      ArrayList list = new ArrayList();
      Stats[] stats = (Stats[]) null;

      for (Iterator it = pluggables.values(); it.hasNext();) {
        DaemonPluggableConfig c = (DaemonPluggableConfig) it.next();
         try {

                Pluggable p = c.getPluggable();
                if (p instanceof StatsProducer) {
          try {
                    list.add(((StatsProducer) p).getStats()); }
          catch (Throwable e) {
            log.exception(e);  }
        }
      }
      catch (PluggableException e) {
        DaemonPluggableWrap.handlePluggableException(e);
      }
      }

      if (deferQueue != null)
        list.add(deferQueue.getStats());

      stats = new Stats[list.size()];
      list.toArray(stats);
      return(stats);

   }

  /**
   * This method handles failed tasks, which are tasks which
   * repeatedly fail and will not continue to be executed.
   * Note that the handler is called on the calling thread.
   */
  public static void handleFailedTask(String name, Task t)
  {
    // With no handler configured, the failed task is dropped silently.
    if (theDaemon.failedTaskHandler!=null) {
      theDaemon.failedTaskHandler.handleFailedTask(name, t);
    }
  }

   //
   // This is how work gets dispatched
   //
   public void service(HttpServerRequest httpRequest,
                                 HttpServerResponse httpResponse)
   {
      // When no handler matches, getHandler has already set status 404; the request is logged as
      // an error and nothing else is written.
      HttpHandler hand = getHandler(httpRequest, httpResponse);
      if (hand != null)
         hand.service(httpRequest, httpResponse);
      else
      {
         log.message(4L, this.getClass().getName(), "Error", "D11", httpRequest.getRequestURI(), null);

      }

         int ss=httpResponse.getContentLen();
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

         log.text(34359738368L, this.getClass().getName(), "Webserver", logResponseBuffer.toString(), null);

   }

   /**
    * Finds the handler for the longest path prefix of the request URI.
    * Sets the status to 404 and returns null when nothing matches.
    */
   public HttpHandler getHandler(HttpServerRequest req,
                                 HttpServerResponse resp)
   {
      HttpHandler handler = (HttpHandler) null;

      // See if we can match part of the URI
      String uri = req.getRequestURI();

      // Strip out the query portion and store it in the request for handlers
      String matchUri = uri;
      // Because the test is j > 0, a '?' at position 0 is not treated as a query separator.
      int j = matchUri.indexOf('?');
      if (j > 0)
      {
         matchUri = matchUri.substring(0,j);
         req.setQueryString(uri.substring(j+1));
         uri = matchUri;
      }

      // For "/app/sub/x?y=1", the query is "y=1" and the lookups are "/app/sub/x", "/app/sub",
      // "/app". If "/app" matches, path becomes "/sub/x" and servletPath "/app". Trimming stops
      // when the last '/' is at position 0 or absent, so "/" is tried only when it is the whole
      // URI.
      while (true)
      {
         handler = getHttpHandler(matchUri);
         if (handler != null)
         {
            // On an exact match uri equals matchUri, since the query was stripped from both, and
            // path and servlet path are left unset.
            if (!uri.equals(matchUri))
            {
               req.setPath(uri.substring(matchUri.length()));
               req.setServletPath(matchUri);
            }

            return(handler);
         }

         // Continue matching on a partial substring of URI
         int i = matchUri.lastIndexOf('/');
         if (i == -1 || i == 0)
            break;
         matchUri = matchUri.substring(0,i);
      }

      resp.setStatus(404);

      // No match found
      return(handler);
   }

   /**
    * Tries the id as given, then without its leading '/', so a handler registered as "app" or
    * "/app" both match "/app".
    */
   protected HttpHandler getHttpHandler(String id)
   {
      try {
         HttpHandler rc = pluggables.getHttpHandler(id);
         if (rc == null && id.charAt(0) == '/')
            rc = pluggables.getHttpHandler(id.substring(1));

         return(rc);
      }
      catch (PluggableException e) {
         // A PluggableException here becomes an unchecked IllegalStateException, which propagates
         // out of service.
         throw new IllegalStateException("Unexpected error retrieving " + DaemonKeywords.HANDLER + ": " + e.toString());
      }
   }

   /**
    * Wraps context lookups for callers that cannot handle the checked PluggableException, turning
    * it into InternalError.
    */
   protected Pluggable getPluggableInternal(String name, Class c)
   {
       try {
         return(context.getPluggable(name, c));
       }
       catch (PluggableException e) {
         throw new InternalError(e.getMessage());
       }
    }

   public DaemonPluggableContext getContext()
   { return(context); }


   /**
    * Delegates to the pluggable wrapper; a PluggableException becomes InternalError.
    */
   public void setLog(String name)
   {
      try {
         pluggables.setLog(name);
      }
      catch (PluggableException e) {
         throw new InternalError(e.getMessage());
      }
   }

   protected String getServerInfo()
   {
      return(getClass().getName() + "(" + version + ")");
   }


   /**
    * Subclass hook; returns null here.
    */
   protected String getExternalID(String id)
   { return(null); }

   /**
    * Creates a Thread which eventually terminates the Web server.
    */
   public void queueTerminate()
   {
     // Runs shutdown on a separate thread after about one second, so the calling thread (for
     // example an admin request) returns and can finish its reply first; an interrupted sleep is
     // ignored.
     Thread t = new Thread() {
                                public void run() {
                                  try { Thread.sleep(1000); }
                                  catch (Throwable e) { ; }

                                  Thread.yield();
                                  shutdown();

                               }
                             };
       t.start();
   }

   /**
    * Terminates the Web server.
    */
   public void terminate()
   {
      // Order: destroy pluggables, then remove the SOCKS properties and destroy listeners if any
      // were started, close the log, and exit with status 0.
      log.message(1L, this.getClass().getName(), "Exit", "D14", null);


      if (pluggables != null)
         pluggables.destroy();

      if (lthreads != null)
      {
    log.message(1L, this.getClass().getName(), "Exit", "D15", null);


         Properties props = System.getProperties();
         props.remove("socksProxyPort");
         props.remove("socksProxyHost");
         System.setProperties(props);
         for (int i=0; i < lthreads.length; ++i)
         {
            lthreads[i].destroy();
         }
      }

      log.message(1L, this.getClass().getName(), "Exit", "D16", this.getClass().getName(), version);

      log.close();
      System.exit(0);
  }

   /**
    * Final so the order cannot change: set the flag, run the overridable shutdown(WaitObject)
    * hook, block on waitForCompletion, then terminate.
    */
   public final void shutdown()
   {
      shutdown = true;

      WaitObject wcnt = new WaitObject();
     shutdown(wcnt);

     wcnt.waitForCompletion();

      terminate();
   }

   /**
    * Subclass hook; returns null here.
    */
   public ObjectStoreInterface getObjectStoreFromID(String ID, BaseContent c)
   { return(null); }

   /**
    * Subclass hook for shutdown work; a no-op here.
    */
   public void shutdown(WaitObject wcnt)
   {
   }

  /**
   * Takes command-line arguments.
   */
  public static void main(String[] args)
  {
      Daemon d = new Daemon();
      d.run(args);
  }

   /**
    * Returns false and logs D17 if the stanza has keys missing from tokens. A ParseTokenException
    * with nested errors logs D18 once per key; without nested errors it logs one D18 entry.
    */
   public static boolean verifyCompleteStanza(Map tokens, Properties p)
   {
      try {
        String[] others = TokenUtil.verifyStanza(tokens, p);
        if (others != null) {
          log.logConfigError("D17", IniFile.getIniFileInfo(p), StringUtil.concat(others, ", "));

          return(false);
        }
      }
      catch (ParseTokenException e) {
        if (e.errors != null) {
          ParseTokenException[] ees = e.errors;
          for (int i=0; i < ees.length; ++i) {
        log.logConfigError("D18", ees[i].key, ees[i].getMessage());

          }
          return(false);
        }
        else {
          log.logConfigError("D18", "token", e.getMessage());

          return(false);
        }
      }

      return(true);
   }

   /**
    * Wrap an encoding character output stream around
    * the given output stream, using the configured content
    * encoding. If that encoding is not supported, a warning
    * is logged and the platform default encoding is used.
    */
   public static OutputStreamWriter getEncodedOutputStreamWriter(OutputStream out)
   {
      // Reads the encoding from theDaemon. An unsupported name, such as a misspelt charset, logs a
      // warning on every call and falls back to the platform default.
      String encoding = theDaemon.contentEncoding;
      if (encoding != null) {
          try {
              return(new OutputStreamWriter(out, encoding));
          }
          catch (UnsupportedEncodingException e) {
              log.text(2L, null, "Warning", "Exception using specified " +
                        "content encoding {0}, default will be used.", encoding, null);
          }
      }
      return(new OutputStreamWriter(out));
   }

   /**
    * Wrap an encoding character input stream around
    * the given input stream, using the configured content
    * encoding. If that encoding is not supported, a warning
    * is logged and the platform default encoding is used.
    */
   public static InputStreamReader getEncodedInputStreamReader(InputStream in)
   {
      // Same fallback as the writer: an unsupported encoding logs a warning on every call and the
      // platform default is used.
      String encoding = theDaemon.contentEncoding;
      if (encoding != null) {
          try {
              return(new InputStreamReader(in, encoding));
          }
          catch (UnsupportedEncodingException e) {
            log.text(2L, null, "Warning", "Exception using specified " +
                      "content encoding {0}, default will be used.", encoding, null);
          }
      }
      return(new InputStreamReader(in));
   }
   /**
    * Class objects cached lazily by the Class.forName blocks above; a missing class becomes
    * NoClassDefFoundError.
    */
   static Class httpHandlerClass;
   static Class machineClass;
   static Class statsPluggableClass;
   static Class handleFailedTaskClass;
}
