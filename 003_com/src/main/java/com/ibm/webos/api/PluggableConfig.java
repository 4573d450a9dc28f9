package com.ibm.webos.api;

import com.ibm.webos.api.stats.TaskStats;

import java.util.Iterator;

/**
 * The config object for a pluggable.  It is passed to the pluggable instance
 * through a call to Pluggable.init( ).
 *
 */
public interface PluggableConfig extends com.ibm.webos.util.TokenMap, com.ibm.webos.util.LogInterface {

	/**
	 * @return the interface giving access to the pluggable context
	 */
	PluggableContext getPluggableContext();
	
	/**
	 * Stores the TaskStats for the current task.
	 * @param ts TaskStats object to fill.
   * @return true if the TaskStats object has been filled; false if it is not.
	 */
	boolean getTaskStats(TaskStats ts);

  /**
   * Gets the name for this Pluggable instance.
   *
   * @return the name for this plugger.
   */
  String getName();
  
  /**
   * Returns an init parameter value as defined in the config file.
   *
   * @param name The init parameter name.
   * @return the init parameter value. If it doesn't exist, return null.
   */
  String getInitParameter(String name);

  /**
   * Returns an iterator over all init parameter names. Items in the iterator are Strings.
   *
   * @return a java.util.Iterator over all of the init parameter names.
   */
  Iterator getInitParameterNames();

/**
 * Output information about this plugin instance to the log.
 *
 * @param category String log category
 * @param msg String which will be output to the logging system
 */
void log(String category, String msg);

/**
 * Output information about this plugin instance to the log.
 *
 * @param msg String which will be output to the logging system
 */
void log(String msg);

/**
 * Log the <code>Throwable</code> & message.
 *
 * @param t  Throwable to log
 * @param category String log category
 * @param msg String message
 */
void log(Throwable t, String category, String msg);

/**
 * Log the <code>Throwable</code> & message.
 *
 * @param t  Throwable to log
 * @param msg String message
 */
void log(Throwable t, String msg);
}
