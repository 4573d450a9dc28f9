package com.ibm.webos.daemon;

import com.ibm.webos.api.LogPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.LogInterface;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StdoutLog;

import java.util.ArrayList;

/** Integrates a {@link com.ibm.webos.util.LogInterface LogInterface} implementation
  * with component or application {@link com.ibm.webos.api.LogPluggable com.ibm.webos.api.LogPluggable}
  * implementations, as they become available.
  * <p>
  * This class is used by the Daemon object instead of specific logger implementations.
  * No diagnostic information is ever passed directly to any logger implemented in
  * core Daemon code.
  * <p>
  * This logger acts as a dummy during server startup.  Once initialized, the
  * messages that have occurred are written to the configured log pluggables and future
  * messages are sent to all configured log pluggables.
  *
  * @see LogInterface
  * @see Daemon
  * @see com.ibm.webos.api.LogPluggable
  */
public class DaemonLogger implements LogInterface, LogMsgType, DaemonLog {

   /**
    * While true, every message is also echoed to stdout, both before and after init().
    */
   boolean inConfig =  true;	   //dynamic switch.  In config means output to stdout
   boolean initialized = false;	   //set true after init called
   /**
    * Stays null unless init() resolves every named pluggable. Until then messages reach only
    * savedMsgs and stdout.
    */
   LogPluggable [] loggers = null; //handles diagnostic output from lpi's

   /** Saves log messages generated during initialization.
     * These are output to configured loggers after init completes.
     */
   ArrayList savedMsgs = new java.util.ArrayList();

   /**
    * When set, every message is dropped: not forwarded, not saved and not echoed.
    */
   boolean disabled = false;	   //enable/disable

   /** Initializes DaemonLogger.  Creates all configured log pluggables
     * and processes all saved messages.
     *
     * @param daed Daemon instance creating this loggger
     * @param plugnames Names of log pluggables to be created
     */
   public boolean init(Daemon daed, String [] plugnames) {
      // One failed name makes the whole call fail, and then none of the created pluggables is
      // installed.
      boolean ret_code = true;

      if(plugnames != null && plugnames.length > 0) {
         LogPluggable [] tmplog = new LogPluggable[plugnames.length];

         for(int i = 0; i < plugnames.length; i++) {
            // The Class for LogPluggable is loaded once and cached in a static field. loadClass
            // throws NoClassDefFoundError, which the PluggableException catch below does not stop.
            try {
	       // Get log pluggables
               tmplog[i] = (LogPluggable)
		  daed.getContext().getPluggable(plugnames[i],
						 logPluggableClass == null
						 ? logPluggableClass =
						    loadClass("com.ibm.webos.api.LogPluggable")
						 : logPluggableClass);
               if(tmplog[i] == null) {
                  // Still before init, so this error is saved and echoed to stdout like any other
                  // early message.
                  logConfigError("D09", new Object[]{"LogPluggable",plugnames[i],Daemon.daemonStanzaName});
                  ret_code = false;
               } else {
		  // set the pluggable name in the daemon
	          daed.setLog(plugnames[i]);
	       }
            }
            catch(PluggableException pe) {
               exception(pe);
               ret_code = false;
            }
         }
         // Pluggables are installed only when every name resolved. Otherwise loggers keeps its old
         // value and the saved messages are discarded.
         if(ret_code) {
            // The replay runs before loggers is assigned, so each pluggable sees the saved
            // messages before any new one.
            writeConfigMsgs(tmplog);//all configMsgs sent to all loggers
            loggers = tmplog;	    //re-assign array
         }
      }
      // initialized is set before savedMsgs is cleared. The list is kept, not nulled, so a message
      // that passed the initialized check just before still has a list to add to.
      initialized = true;
      savedMsgs.clear();
      return ret_code;
   }
   /** Outputs any messages that occurred during server configuration.
     * This allows the configuration-time messages to be written to
     * all configured log pluggables.
     *
     * @param loggers Log pluggables to receive the saved messages
     */
   void writeConfigMsgs(LogPluggable[] loggers) {
      // Messages are the outer loop, so each logger gets them in their original order. This uses
      // the parameter, which hides the field of the same name.
      for(int x=0;x<savedMsgs.size();x++) {
         LogMsg l = (LogMsg) savedMsgs.get(x);
         for(int i=0; i < loggers.length;i++) {
            l.sendMsg(loggers[i]);
         }
      }
   }

   /** Invoked during shutdown to close all log pluggables created during initialization.
     */
   public void close() {
      // Does nothing when init() installed no pluggables.
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].destroy();
   }

   /** Creates a new logging resource and atomically transfers
     * all future messages to the new resource.
     */
   public boolean wrapLog() {
      // Every pluggable is asked to wrap, even after one fails. With no pluggables the result is
      // true.
      boolean success = true;
      if (loggers != null) {
         for (int i = 0; i < loggers.length; i++) {
            if(!loggers[i].wrapLog()) {
               success = false;
            }
         }
      }
      return success;
   }

   public boolean stopLogging() {
      // Returns false when logging is already stopped, so the caller can tell whether this call
      // changed the state.
      if (disabled) return false;
      disabled = true;
      return true;
   }
   public boolean startLogging() {
      // Returns false when logging is already running.
      if (!disabled) return false;
      disabled = false;
      return true;
   }

   /** Sends message to all configured log pluggables.  If this is called
     * before init(), the message is stored for output later.  If this is called
     * during init(), the message is sent only to stdout.
     */
   public void message(long type, Object req, String mtype, String desc, Object[] args, String rb) {
      if(disabled) return;
      // loggers is null before a successful init, so early messages reach only the saved list and
      // stdout.
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].processMessage(type,req,mtype,desc,args,rb);
      // Kept for replay by init(). Messages that arrive after init are never saved.
      if(!initialized) {
         savedMsgs.add(new LogMsg(type,req,mtype,desc,args,rb));
      }
      if(inConfig)
         StdoutLog.stdoutLog.message(type,req,mtype,desc,args,rb);
   }

   /** Sends message to all configured log pluggables.  If this is called
     * before init(), the message is stored for output later.  If this is called
     * during init(), the message is sent only to stdout.
     */
   public void message(long type,Object req,String mtype, String desc, Object p1, Object p2, String rb) {
      if(disabled) return;
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].processMessage(type,req,mtype,desc,p1,p2,rb);
      if(!initialized) {
         // The two arguments are packed into an array, so the replay uses the array form.
         savedMsgs.add(new LogMsg(type,req,mtype,desc,new Object[]{p1,p2},rb));
      }
      if(inConfig)
         StdoutLog.stdoutLog.message(type,req,mtype,desc,p1,p2,rb);
   }

   void message(long type,Object req,String mtype, String desc, Object p1, Object p2) {
      // Supplies the daemon's default resource bundle.
      message(type,req,mtype,desc,p1,p2,"com_ibm_webos_daemon_DaemonLog");
   }
   void message(long type,Object req,String mtype, String desc, Object[] args) {
      message(type,req,mtype,desc,args,"com_ibm_webos_daemon_DaemonLog");
   }

   /** Sends the message to all configurred log pluggables.  If this is called
     * before init(), the message is stored for later output.  If this is called
     * during init(), the message is sent only to stdout.
     */
   public void text(long t, Object req, String sub, String txt, Object[] args) {
      if(disabled) return;
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].processText(t,req,sub,txt,args);
      if(!initialized) {
         // Text entries carry no resource bundle.
         savedMsgs.add(new LogMsg(t,req,sub,txt,args,null));
      }
      if(inConfig)
         StdoutLog.stdoutLog.text(t,req,sub,txt,args);
   }

   /** Sends the message to all configured log pluggables.  If this is called
     * before init(), the message is stored for later output.  If this is called
     * during init(), the message is sent only to stdout.
     */
   public void text(long t, Object req, String sub, String txt, Object p1, Object p2) {
      if(disabled) return;
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].processText(t,req,sub,txt,p1,p2);
      if(!initialized) {
         savedMsgs.add(new LogMsg(t,req,sub,txt,new Object[]{p1,p2},null));
      }
      if(inConfig)
         StdoutLog.stdoutLog.text(t,req,sub,txt,p1,p2);
   }

   /** Writes the exception to all configured log pluggables */
   public void exception(long t, Object req, String sub, Throwable e) {
      if(disabled) return;
      if(loggers != null) for(int i=0;i<loggers.length;i++) loggers[i].processException(t,req,sub,e);
      if(!initialized) {
         savedMsgs.add(new LogMsg(t,req,sub,e));
      }
      if(inConfig)
         StdoutLog.stdoutLog.exception(t,req,sub,e);
   }

   /** Writes the exception to all configured log pluggables */
   public void exception(Object source, Throwable e) {
      // a source that is not a string is replaced by its class name
      if (source != null && !(source instanceof String)) source = source.getClass().getName();
      exception(132,source,"Exception",e);
   }

   /** Logs text of the specified kind unconditionally. */
   public void logAlways(String kind, String msg) {
      text(-16777217L,null,kind,msg,null);
   }

   /** Logs text of the specified kind conditionally. */
   public void logCond(String kind, String msg) {
      text(257L,null,kind,msg,null);
   }

   /** Logs a configuration error for a console-formatted
     * message specified by the string ID and arguments. */
   public void logConfigError(String msgid, Object[] args) {
      message(4L,null,"ErrorConfig",msgid,args,"com_ibm_webos_daemon_DaemonLog");
   }

   /** Logs a configuration error for a console-formatted message specified
     * by the string ID and arguments.  This is a convenience method for
     * messages that take 1 or 2 arguments.
     *
     * @param msgid The string ID of the console-formatted message
     * @param p1 The first message argument
     * @param p2 The second message argument
     */
   public void logConfigError(String msgid, Object p1, Object p2) {
      message(4L,null,"ErrorConfig",msgid,p1, p2);
   }

   public void exception(Throwable e) {
      // A null source is passed through unchanged.
      exception(null, e);
   }

   /**
    * Filled lazily and without locking. Concurrent first calls each load the same class, so the
    * cached value does not differ.
    */
   static Class logPluggableClass = null;

  /*
   * Replacement for Class.forName()
   *
   * Same as Class.forName() but if the class is not found this method
   * throws a NoClassDefFoundError instead of ClassNotFoundException.
   *
   * @param s the class name to resolve into a Class object.
   *  @return a Class object for the specified class name.
   */
  static Class loadClass(String s)
  {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      // Converts the checked exception into an Error, so callers need no catch clause for it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
