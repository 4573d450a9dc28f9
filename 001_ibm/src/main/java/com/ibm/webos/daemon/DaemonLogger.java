/*
 * Sends each log call to a set of LogPluggable plugins, echoes it to standard output during
 * configuration, and buffers it until the plugins are ready. Before init finishes, each accepted
 * call is kept as a LogMsg in savedMsgs and, while inConfig is set, also written through
 * StdoutLog. init looks up the named plugins and, only if every lookup succeeded, replays the
 * buffer into them and installs them as loggers. It then drops the buffer for good. From then on,
 * calls go straight to each installed plugin, while stopLogging and startLogging toggle a flag
 * that makes every entry point return at once.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.LogPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.LogInterface;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StdoutLog;

import java.util.ArrayList;
import java.util.Iterator;

/*
 *================================================================
 * Class:	DaemonLogger
 * Extends:	None
 * Implements:	LogInterface, LogMsgType, DaemonLog
 *
 * Description:	This class is the superclass for the default
 *		message logging facility of the daemon.
 *
 */
public class DaemonLogger implements LogInterface, LogMsgType, DaemonLog
{
    /*
     * Class variables
     */

    // Whether the daemon is in configuration mode
    boolean inConfig = true;

    // Whether the logging plugins have been initialized -- so can send messages directly to them
    boolean initialized = false;

    // The list of loggers plugs that are initialized by the daemon
    LogPluggable[] loggers = null;

    // The list of messages to be output after inConfig and initialized are set
    ArrayList savedMsgs = new ArrayList();

    /**
     * When true, every message, text and exception entry point returns before sending, buffering
     * or echoing anything; only stopLogging and startLogging change it.
     */
    boolean disabled = false;

    /**
     * Guards savedMsgs, which logging threads append to while init replays it and then discards
     * it.
     */
    Object savedMsgLock = new Object();

    //=======================================================
    // init
    //=======================================================
    public boolean init(
	Daemon d, 
	String[] loggernames)
    {
	// rc ends false if any name has no matching LogPluggable or its lookup throws; a single
	// failure means no plugin is installed at all.
	boolean 
	    rc = true;

        // A null or empty name list leaves loggers null, so later output reaches only standard
        // output, and only while inConfig is set.
        if (loggernames != null && loggernames.length > 0) {
	    LogPluggable[] logs = new LogPluggable[loggernames.length];
	    for (int i = 0; i < loggernames.length; i++) {
		try {
		    logs[i] = (LogPluggable) d.getContext().getPluggable(loggernames[i], LogPluggable.class);
		    if (logs[i] == null) {
			logConfigError("D09", new Object[] {"LogPluggable", loggernames[i], Daemon.daemonStanzaName});
			rc = false;
		    } else {
			// Runs as each lookup succeeds, before the buffer is replayed, so it still happens for
			// early names even when a later name fails and the plugins are never installed.
			d.setLog(loggernames[i]);
		    }
		} catch (PluggableException e) {
		    exception(e);
		    rc = false;
		}
            }
            // On failure the saved messages are not replayed anywhere; they are discarded just
            // below along with the buffer.
            if (rc) {
		// The replay runs before loggers is assigned, so the buffered messages go to the new
		// plugins ahead of direct output.
		writeConfigMsgs(logs);
		loggers = logs;
	    }
	}
	// Set before the buffer is dropped so the entry points stop appending to it; the null
	// assignment below is also what the seven-argument message() tests for.
	initialized = true;
	synchronized (savedMsgLock) {
       	    savedMsgs.clear();
	    // savedMsgs stays null from here on, so writeConfigMsgs can only be used before this
	    // point.
	    savedMsgs = null;
	}
	return rc;
    }

    //=======================================================
    // writeConfigMsgs
    //=======================================================
    void writeConfigMsgs(
    	LogPluggable[] logs)
    {
	// The lock is held for the whole replay so no thread appends while the iterator is live, which
	// would make the ArrayList iterator throw ConcurrentModificationException.
	synchronized (savedMsgLock) {
	    Iterator savedMessageIterator = savedMsgs.iterator();
	    while ( savedMessageIterator.hasNext() ) {
	       	LogMsg message = (LogMsg) savedMessageIterator.next();
	       	// Messages are replayed one at a time, each to every plugin in array order; with 3
	       	// saved messages and 2 plugins that is 6 sends.
	       	for (int i = 0; i < logs.length; i++) {
		    message.sendMsg(logs[i]);
	       	}
	    }
	}
    }

    //=======================================================
    // close
    //=======================================================
    public void close()
    {
	// Before init, or after an init that failed, loggers is null and close does nothing.
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		loggers[i].destroy();
	    }
	}
    }

    //=======================================================
    // wrapLog
    //=======================================================
    public boolean wrapLog()
    {
	boolean rc = true;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		// Every plugin is asked to wrap even after one has failed; the result is false if any of
		// them returned false.
		if (!loggers[i].wrapLog()) {
		    rc = false;
		}
	    }
	}
	return rc;
    }

    //=======================================================
    // stopLogging
    //=======================================================
    public boolean stopLogging()
    {
	// Returns false when logging was already stopped, so callers can tell whether this call
	// changed anything.
	if (disabled) {
	    return false;
	} else {
	    disabled = true;
	    return true;
	}
    }

    //=======================================================
    // startLogging
    //=======================================================
    public boolean startLogging()
    {
	// Returns false when logging was not stopped, mirroring stopLogging.
	if (!disabled) {
	    return false;
	} else {
	    disabled = false;
	    return true;
	}
    }

    //=======================================================
    // message
    //=======================================================
    public void message(
	long type, 
	Object loggingClass, 
	String id, 
	String key,
	Object[] args,
	String msgfile)
    {
	// The order is: disabled check, direct plugin output, buffering until init, then stdout echo
	// while inConfig. A call during configuration reaches stdout at once and reaches the plugins
	// later, through the replay.
	if (disabled) return;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		loggers[i].processMessage(type, loggingClass, id, key, args, msgfile);
	    }
	}
	if (!initialized) {
	    synchronized (savedMsgLock) {
	        // savedMsgs is null once init has run, so late callers that still see initialized as
	        // false skip buffering here.
	        if (savedMsgs != null) {
	            savedMsgs.add(new LogMsg(type, loggingClass, id, key, args, msgfile));
	        }
	    }
	}
	if (inConfig) {
	    StdoutLog.stdoutLog.message(type, loggingClass, id, key, args, msgfile);
	}
    }

    //=======================================================
    // message
    //=======================================================
    public void message(
	long type, 
	Object loggingClass, 
	String id, 
	String key,
	Object arg1, 
	Object arg2, 
	String msgfile)
    {
	if (disabled) return;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		loggers[i].processMessage(type, loggingClass, id, key, arg1, arg2, msgfile);
	    }
	}
	if (!initialized) {
	    synchronized (savedMsgLock) {
	        // The two arguments are packed into a two-element array, so the saved LogMsg has the
	        // same shape as one from the array form.
	        savedMsgs.add(new LogMsg(type, loggingClass, id, key, new Object[] { arg1, arg2 }, msgfile));
	    }
	}
	if (inConfig) {
	    StdoutLog.stdoutLog.message(type, loggingClass, id, key, arg1, arg2, msgfile);
	}
    }

    //=======================================================
    // message
    //=======================================================
    void message(
	long type, 
	Object loggingClass, 
	String id, 
	String key,
	Object arg1, 
	Object arg2)
    {
	// Supplies the daemon's own message file for callers inside this package.
	message(type, loggingClass, id, key, arg1, arg2, "com_ibm_webos_daemon_DaemonLog");
    }

    //=======================================================
    // message
    //=======================================================
    void message(
	long type, 
	Object loggingClass, 
	String id, 
	String key,
	Object[] args)
    {
	message(type, loggingClass, id, key, args, "com_ibm_webos_daemon_DaemonLog");
    }

    //=======================================================
    // text
    //=======================================================
    public void text(
	long type, 
	Object loggingClass, 
	String id, 
	String text,
	Object[] args)
    {
	if (disabled) return;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		loggers[i].processText(type, loggingClass, id, text, args);
	    }
	}
	if (!initialized) {
	    synchronized (savedMsgLock) {
		// The raw text is saved in the key position with a null message file.
		savedMsgs.add(new LogMsg(type, loggingClass, id, text, args, null));
	    }
	}
	if (inConfig) {
	    StdoutLog.stdoutLog.text(type, loggingClass, id, text, args);
	}
    }

    //=======================================================
    // text
    //=======================================================
    public void text(
	long type, 
	Object loggingClass, 
	String id, 
	String text,
	Object arg1, 
	Object arg2)
    {
	if (disabled) return;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
		loggers[i].processText(type, loggingClass, id, text, arg1, arg2);
	    }
	}
	if (!initialized) {
	    synchronized (savedMsgLock) {
		savedMsgs.add(new LogMsg(type, loggingClass, id, text, new Object[] { arg1, arg2 }, null));
	    }
	}
	if (inConfig) {
	    StdoutLog.stdoutLog.text(type, loggingClass, id, text, arg1, arg2);
	}
    }

    //=======================================================  
    // exception
    //=======================================================  
    public void exception(
      	long type, 
      	Object loggingClass, 
      	String id, 
      	Throwable throwable)
    {
	if (disabled) return;
	if (loggers!=null) {
	    for (int i = 0; i < loggers.length; i++) {
	    	loggers[i].processException(type, loggingClass, id, throwable);	
	    }
	}
	if (!initialized) {
	    synchronized (savedMsgLock) {
		// Throwables are saved through the separate four-argument LogMsg constructor.
		savedMsgs.add(new LogMsg(type, loggingClass, id, throwable));
	    }
	}
	if (inConfig) {
	    StdoutLog.stdoutLog.exception(type, loggingClass, id, throwable);
	}
    }

    //=======================================================
    // exception
    //=======================================================
    public void exception(
	Object loggingClass, 
	Throwable throwable)	
    {
	// Log non-String logging objects under their class name
	Object logClass = loggingClass;
	// An object such as a DaemonLogger instance is logged under
	// "com.ibm.webos.daemon.DaemonLogger"; a String or null is passed through unchanged.
	if (loggingClass!=null && !(loggingClass instanceof String)) {
	    logClass = loggingClass.getClass().getName();
	}
	// Every exception logged through this form uses type 132 and the id "Exception".
	exception(132L, logClass, "Exception", throwable);
    }

    //=======================================================
    // exception
    //=======================================================
    public void exception(
	Throwable e)
    {
	// The logging class is null, so the four-argument exception() receives null for it.
	exception(null, e);
    }

    //====================================================================
    //
    // Implements LogInterface methods
    //
    //====================================================================

    //=======================================================  
    // logAlways
    //=======================================================  
    public void logAlways(
    	String id, 
    	String msg)
    {
        // logAlways and logCond differ only in the type value; both log the text with no class and
        // no arguments.
        text(-16777217L, null, id, msg, null);
    }

    //=======================================================  
    // logCond
    //=======================================================  
    public void logCond(
    	String id, 
    	String msg)
    {
        text(257L, null, id, msg, null);
    }

    //=======================================================
    // logConfigError
    //=======================================================
    public void logConfigError(String key, Object[] args)
    {
       	// Both logConfigError forms use the id "ErrorConfig" and the daemon's message file; the
       	// two-argument form gets the file through the package-level overload.
       	message(4L, null, "ErrorConfig", key, args, "com_ibm_webos_daemon_DaemonLog");
    }

    //=======================================================
    // logConfigError
    //=======================================================
    public void logConfigError(
	String key, 
	Object arg1, 
	Object arg2)
    {
	message(4L, null, "ErrorConfig", key, arg1, arg2);
    }

}
