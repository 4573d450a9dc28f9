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
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StdoutLog;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Implements PluggableConfig.
 * getPluggable() invokes the init() method, which initializes the
 * pluggable on first use.  Once init is called and the status checked,
 * the pluggable is returned.
 */
public class DaemonPluggableConfig implements PluggableConfig, LogMsgType {
   PluggableContext context;
   SelfDispatching dispatcher = null;
   Pluggable plug;
   // Properties for this config object
   Properties prop;
   /** True if the pluggable has been initialized. */
   boolean isInit = false;
   /** True if this is a log pluggable. */
   boolean isLog = false;
   /** True if the pluggable is valid. */
   boolean isValid = false;
   /** Class name of log pluggable */
   String classname;

   /** Constructor
     * @param pc The context used by the plug
     * @param p The properties for the plugs
     * @param pp The plugin to wrap
     */
   DaemonPluggableConfig(PluggableContext pc, Properties p, Pluggable pp) {
      context = pc;
      prop = p;
      plug = pp;

      // Example: with plugClassLength 6, "com.x.FooLog" (12 characters) keeps its last 6
      // characters and becomes "FooLog".
      if (Daemon.theDaemon.plugLogClass) {
         classname = plug.getClass().getName();

         if (classname.length() > Daemon.theDaemon.plugClassLength) {
            classname = classname.substring(classname.length() - Daemon.theDaemon.plugClassLength);
         }
      }
      else {
	 classname = null;
      }
   }

   /** Initializes the pluggable. */
   public void init() throws PluggableException {
      // isInit is set before plug.init(), so a failed initialization is never retried. Later calls
      // take the else branch below.
      if(!isInit) {
         isInit = true;
         try {

		// isValid is set before plug.init(). A getPluggable() on this config from inside
		// plug.init() then returns the plug instead of throwing.
		isValid = true;
		plug.init(this);
		// If the pluggable is dispatching, then check to see
		// whether it is to be managed by the pluggable or by
		// our PluggableTaskHandler.
		if (plug instanceof SelfDispatching) {
		   // SelfDispatching is tested first, so a plug that implements both interfaces dispatches
		   // its own tasks.
		   dispatcher = (SelfDispatching) plug;
		}
		else if (plug instanceof SystemDispatching) {
		   SystemDispatching sd = (SystemDispatching) plug;
		   // We need to wrap it in a PluggableTaskHandler.
		   dispatcher =
			  new PluggableTaskHandler(getName(),
						   sd.getNumThreads(), this,
						   sd.getInitialStatus(),
						   sd.maxRetry());

		}
         } catch (PluggableException e) {
		isValid = false;
		throw e;
	 } catch (Throwable t) {
		isValid = false;
		Daemon.log.exception(t);
		throw new PluggableException(this, "Unexpected exception during initialization");
	 }
      }
      else {
         // If it is not valid, then we have already done init, failed, and must give the problem to getPluggable
         if (!isValid) {
            // Every call after a failed init throws again, so getPluggable never hands out a plug
            // that failed.
            throw new PluggableException(this, "Pluggable failed initialization and cannot be used");
         }
      }
   }

    /**
     * Get a Pluggable. Need to init the pluggable first
     */
   public Pluggable getPluggable() throws PluggableException {
         // Only the first call does real work. Later calls just recheck isValid.
         init();
      return plug;
   }

    /** Enqueues a task to the dispatcher of this pluggable.
      */
   public void enqueue(Pluggable plug, Task t) throws DispatchingException {

      // dispatcher is null when the plug implements neither dispatching interface, or when init()
      // has not run or failed.
      if (dispatcher == null) {
          throw new DispatchingException("Requested Pluggable " + getName() +
		" does not implement either SystemDispatching or "+
		"SelfDispatching");
      }
      // The target pluggable is set on the task before the dispatcher sees it.
      t.setPluggable(plug);
      dispatcher.enqueue(t);
   }

    /** Change the status of the task handler.
      */
   public boolean changeStatus(int newstatus) {
      // first try to change the status of the Pluggable (if it supports
      // ChangeStatusInterface. If that succeeds, return the result
      // immediately. Otherwise, fall through to changing the status of
      // the PluggableTaskHandler.
      if (plug instanceof ChangeStatusInterface) {
         boolean res = ((ChangeStatusInterface)plug).changeStatus(newstatus);
         // Only a true result from the plug ends the call. A false result falls through to the
         // dispatcher.
         if (res)
            return res;
      }

      if(dispatcher == null) return false;
      return dispatcher.changeStatus(newstatus);
   }

    /**
     * get the TaskStats for this Pluggable.
     */
   public boolean getTaskStats(TaskStats ts) {
      if (dispatcher == null)
		return false;
      else return
		dispatcher.getTaskStats(ts);
   }

   /** Destroys the pluggable and its separate dispatcher, if any. */
   protected void destroy() {
      // A plug that was never initialized is not destroyed. Only an error is logged.
      if(!isInit) {
         Daemon.log.message(4L,getClass().getName(),"Error","DaemonPC01",IniFile.getIniFileInfo(this),null);
      } else {
         if(isValid) {
	 // Log pluggables are skipped here. DaemonLogger.close() destroys the ones it holds.
	 if (!isLog) {
	         // a PluggableTaskHandler wrapping the pluggable is destroyed separately
	         if (dispatcher != null)
			if (dispatcher != plug)
				dispatcher.destroy();
		// The plug is destroyed after its wrapping handler.
		plug.destroy();
                 }
	 }
      }

   }

   /** Gets the name of the pluggable.  This method returns the value set for
     * the Keywords.nameKey keyword within the pluggable's configuration stanza.
     * @see com.ibm.webos.util.Keywords#nameKey Keywords.nameKey
     */
   public String getName() {
      // Null when the stanza has no Keywords.nameKey entry.
      return getInitParameter(Keywords.nameKey);
   }

   /** Gets the context associated with this configuration */
   public PluggableContext getPluggableContext() {
      return context;
   }

   /** Returns the value of the specified property. */
   public String getInitParameter(String prop) {
      return this.prop.getProperty(prop);
   }

   /** Returns an iterator of property names. */
   public Iterator getInitParameterNames() {
      return new EnumeratorToIterator(prop.propertyNames());
   }

   /** Outputs the configuration as an initialization file */
   public void store(OutputStream o) {
      prop.save(o, null);
   }

   /*
      Note that these messages may be altered when sent by the log plugs
      instead of the daemon logger.
      We change the message type so that it is directed to the plugs.

      We also need to figure out the value that should be passed
      in low level logging. If a classname is determined, then this is what
      will be used. Otherwise, if the source is null, then the plug
      name is passed.
   */

   public void message(long type, Object source, String subtype, String msgid, Object[] parms, String bundle) {
      // A log pluggable's messages go straight to stdout with the type unchanged, instead of
      // through Daemon.log.
      if (isLog)
         StdoutLog.stdoutLog.message(type, setClass(source), subtype, msgid, parms, bundle);
      else
          Daemon.log.message(setType(type), setClass(source), subtype, msgid, parms, bundle);

   }
   public void message(long type, Object source, String subtype, String msgid, Object p1, Object p2, String bundle) {
      if (isLog)
         StdoutLog.stdoutLog.message(type, setClass(source), subtype, msgid, p1, p2, bundle);
      else
          Daemon.log.message(setType(type), setClass(source), subtype, msgid, p1, p2, bundle);
   }
   public void text(long type, Object source, String subtype, String msgid, Object[] parms) {
      if (isLog)
         StdoutLog.stdoutLog.text(type, setClass(source), subtype, msgid, parms);
      else
          Daemon.log.text(setType(type), setClass(source), subtype, msgid, parms);
   }
   public void text(long type, Object source, String subtype, String txt, Object p1, Object p2) {
      if (isLog)
         StdoutLog.stdoutLog.text(type, setClass(source), subtype, txt, p1, p2);
      else
          Daemon.log.text(setType(type), setClass(source), subtype, txt, p1, p2);
   }
   public void exception(long type, Object source, String subtype, Throwable e) {
      if (isLog)
         StdoutLog.stdoutLog.exception(type, setClass(source), subtype, e);
      else
          Daemon.log.exception(setType(type), setClass(source), subtype, e);
   }

   protected long setType(long parmType) {
      // Example: 4L becomes 0x1000004L. A type that already has this bit set is returned
      // unchanged.
      return parmType | 0x1000000L;
   }

   protected Object setClass(Object source) {
      // A configured classname overrides any source. A null source falls back to the plug's info.
      if (classname != null)
         return classname;
      else if (source == null)
         return plug.getPluggableInfo();
      else return source;
   }

   public void log(String subtype, String msgid) {
      // -16777217L is ~0x1000000L, so after setType the type sent is -1L, with every bit set.
      text(-16777217L,null,subtype,msgid,null);
   }
   public void log(String msgid) {
      log("",msgid);
   }
   public void log(Throwable t, String subtype, String msgid) {
      // The text entry is logged before the exception, and both use type 132.
      text(132L,null,subtype,msgid,null);
      exception(132L,null,subtype,t);
   }
   public void log(Throwable t, String msgid) {
      log(t,"",msgid);
   }


}
