/*
 * Wraps one configured pluggable: its Properties, its context, and the dispatcher that queues
 * Tasks for it, and serves as the PluggableConfig the pluggable receives in its own init. init
 * runs at most once, triggered directly or by the first getPluggable. It calls the pluggable's
 * init with this object, then chooses a dispatcher: the pluggable itself if it is SelfDispatching,
 * or a new PluggableTaskHandler if it is SystemDispatching. enqueue, changeStatus and getTaskStats
 * then go through that dispatcher. The logging methods pass the pluggable's output to Daemon.log
 * with its type and class adjusted, except for log pluggables (isLog), whose output goes to
 * standard output.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.ChangeStatusInterface;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.SelfDispatching;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.util.EnumeratorToIterator;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StdoutLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

//=========================================================
// Class:	DaemonPluggableConfig
// Extends:	none
// Implements:	PluggableConfig, LogMsgType
//
// Description:	This class implements the PluggableConfig interface
//		passed to Pluggables during initialization.
//=========================================================
public class DaemonPluggableConfig implements PluggableConfig, LogMsgType
{
    PluggableContext context;
    /**
     * Stays null unless init finds SelfDispatching or SystemDispatching; enqueue throws, and
     * changeStatus and getTaskStats return false, while it is null.
     */
    SelfDispatching dispatcher = null;
    Properties prop;
    Pluggable plug;
    /**
     * Label used by setClass when the daemon's plugLogClass setting is on; otherwise null.
     */
    String classname;
    /**
     * Set on the first init call, whether or not that call succeeds.
     */
    boolean isInit = false;
    /**
     * Set through DaemonPluggableWrap.setLog; it sends this pluggable's log calls to standard
     * output and makes destroy skip it.
     */
    boolean isLog = false;
    /**
     * True only after an init attempt whose plugin init did not throw; any later init call throws
     * while it is false.
     */
    boolean isValid = false;

    //=======================================================
    // DaemonPluggableConfig
    //=======================================================
    DaemonPluggableConfig(
	PluggableContext ctext,
	Properties p,
	Pluggable plug)
    {
	this.context = ctext;
	this.prop = p;
	this.plug = plug;
	if (Daemon.theDaemon.plugLogClass) {
	    classname = plug.getClass().getName();
	    int len = Daemon.theDaemon.plugClassLength;
	    // Keeps only the last len characters: "com.ibm.webos.daemon.Foo" (24 chars) with len 10
	    // becomes "daemon.Foo".
	    if (classname.length() > len) {
		classname = classname.substring(classname.length() - len);
	    }
	} else {
	    classname = null;
	}
    }

    //=======================================================
    // init
    //=======================================================
    public void init()
	throws PluggableException
    {
	if (!isInit) {
	    // isInit and isValid are both set before plug.init runs, so a re-entrant getPluggable from
	    // inside the pluggable's own init takes the else branch, passes the isValid check and
	    // returns without recursing.
	    isInit = true;
	    try {
		isValid = true;
		plug.init(this);
		// SelfDispatching is checked first, so a pluggable implementing both interfaces queues its
		// own work.
		if ( plug instanceof SelfDispatching) {
		    dispatcher = (SelfDispatching)plug;
		} else if (plug instanceof SystemDispatching) {
		    SystemDispatching splug = (SystemDispatching)plug;
		    // The handler is built from the pluggable's name, thread count, initial status and
		    // retry limit, all read through the SystemDispatching interface.
		    dispatcher = new PluggableTaskHandler(
			getName(), 
			splug.getNumThreads(), 
			this,
			splug.getInitialStatus(),
			splug.maxRetry());
		}
	    } catch (PluggableException e) {
		isValid = false;
		throw e;
	    } catch (Throwable e) {
		isValid = false;
		Daemon.log.exception(e);
		throw new PluggableException(
		    this, "Unexpected exception during initialization");
	    }
	} else {
	    // A failed first init is never retried; every later init or getPluggable call throws.
	    if (!isValid) {
		throw new PluggableException(
		    this, "Pluggable failed initialization and cannot be used");
	    }
	}
    }

    //=======================================================
    // getPluggable
    //=======================================================
    public Pluggable 
    getPluggable()
	throws PluggableException
    {
	// Every lookup passes through init, so the first getPluggable is what initializes the
	// pluggable.
	init();
	return plug;
    }

    //=======================================================
    // enqueue
    //=======================================================
    public void enqueue(
	Pluggable p,
	Task t
    ) throws DispatchingException
    {
	if (dispatcher==null) {
	    throw new DispatchingException(
		"Requested Pluggable " + getName() +
		" does not implement either SystemDispatching or SelfDispatching");
	} else {
	    // The task is bound to the pluggable passed in as p, not to plug, before it is queued.
	    t.setPluggable(p);
	    dispatcher.enqueue(t);
	}
    }

    //=======================================================
    // changeStatus
    //=======================================================
    public boolean changeStatus(
	int newStatus)
    {
	// The pluggable's own changeStatus gets the first try; the dispatcher is consulted only when
	// that returns false or the interface is not implemented.
	if (plug instanceof ChangeStatusInterface) {
	    boolean rc = ((ChangeStatusInterface)plug).changeStatus(newStatus);
	    if (rc) return rc;
	}
	if (dispatcher==null) {
	    return false;
	} else {
	    return dispatcher.changeStatus(newStatus);
	}
    }

    //=======================================================
    // getTaskStats
    //=======================================================
    public boolean getTaskStats(TaskStats t)
    {
	if (dispatcher==null) {
	    return false;
	} else {
	    return dispatcher.getTaskStats(t);
	}
    }

    //=======================================================
    // destroy
    //=======================================================
    protected void destroy()
    {
	// A config that was never initialized only logs an error; a failed or log pluggable is not
	// destroyed here at all.
	if (!isInit) {
	    Daemon.log.message(4L, this.getClass().getName(),
		"Error", "DaemonPC01", IniFile.getIniFileInfo(this), (String)null);
	} else if (isValid && !isLog) {
	    // For a SelfDispatching pluggable the dispatcher is plug itself, so this check keeps
	    // destroy from being called twice on it.
	    if (dispatcher!=null && dispatcher!=plug) {
		dispatcher.destroy();
	    }
	    plug.destroy();
	}
    }

    //=======================================================
    // getName
    //=======================================================
    public String getName()
    {
        // The name is the nameKey property, or null if that key is absent.
        return getInitParameter(DaemonKeywords.nameKey);
    }

    //=======================================================
    // getPluggableContext
    //=======================================================
    public PluggableContext
    getPluggableContext()
    {
        return context;
    }

    //=======================================================
    // getInitParameter
    //=======================================================
    public String 
    getInitParameter(String name)
    {
        return prop.getProperty(name);
    }

    //=======================================================
    // getInitParameterNames
    //=======================================================
    public Iterator 
    getInitParameterNames()
    {
   		// Properties.propertyNames also includes keys from any default Properties.
   		return new EnumeratorToIterator(prop.propertyNames());
    }

    //=======================================================
    // store
    //=======================================================
    public void
    store(OutputStream out)
	throws IOException
    {
   		// Written with no header comment.
   		prop.store(out, null);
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
	// Log pluggables keep their original type and go to standard output; all others are tagged by
	// setType and sent to Daemon.log.
	if (isLog) {
	    StdoutLog.stdoutLog.message(type, setClass(loggingClass), id, key, args, msgfile);
	} else {
	    Daemon.log.message(setType(type), setClass(loggingClass), id, key, args, msgfile);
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
	if (isLog) {
	    StdoutLog.stdoutLog.message(type, setClass(loggingClass), id, key, arg1, arg2, msgfile);
	} else {
	    Daemon.log.message(setType(type), setClass(loggingClass), id, key, arg1, arg2, msgfile);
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
	Object[] args)
    {
	if (isLog) {
	    StdoutLog.stdoutLog.text(type, setClass(loggingClass), id, text, args);
	} else {
	    Daemon.log.text(setType(type), setClass(loggingClass), id, text, args);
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
	if (isLog) {
	    StdoutLog.stdoutLog.text(type, setClass(loggingClass), id, text, arg1, arg2);
	} else {
	    Daemon.log.text(setType(type), setClass(loggingClass), id, text, arg1, arg2);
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
	if (isLog) {
	    StdoutLog.stdoutLog.exception(type, setClass(loggingClass), id, throwable);
	} else {
	    Daemon.log.exception(setType(type), setClass(loggingClass), id, throwable);
	}
    }

    //=======================================================
    // setType
    //=======================================================
    protected long setType(long type)
    {
        // Mark the message as coming from a pluggable
        return type | 0x1000000L;
    }

    //=======================================================
    // setClass
    //=======================================================
    protected Object setClass(Object loggingClass)
    {
	// If we have set it to log as the String Name then just return it.
	if (loggingClass instanceof String) {
	    // A String class label always wins; otherwise the configured classname overrides whatever
	    // object was passed.
	    return loggingClass;
	} else if (classname!=null) {
	    return classname;
	}
	// If loggingClass is null then use the Pluggable string info
	// Otherwise use what was input as the loggingClass (must be object or string)
	if (loggingClass==null) {
	    return plug.getPluggableInfo();
	} else {
	    return loggingClass;
	}
    }

    //=======================================================
    // log
    //=======================================================
    public void log(
	String id, 
	String msg)
    {
	// -16777217 is every bit except 0x1000000, so once text() applies setType the type becomes -1,
	// with every bit set.
	text(-16777217L, null, id, msg, null);
    }

    //=======================================================
    // log
    //=======================================================
    public void log(
	String msg)
    {
	// Logs with an empty id.
	log("", msg);
    }

    //=======================================================  
    // log
    //=======================================================  
    public void log(
      	Throwable exception, 
      	String id, 
      	String msg)
    {
		// Two entries are written, the message text and then the exception, both with type 132 and
		// the same id.
		text(132L, null, id, msg, (Object[]) null);
		exception(132L, null, id, exception);
    }

    //=======================================================  
    // log
    //=======================================================  
    public void log(
      	Throwable exception, 
      	String msg)
    {
		// Logs with an empty id.
		log(exception, "", msg);
    }

}
