/*
 * Base pluggable that keeps the PluggableConfig given to init and implements PluggableConfig by
 * passing each call on to it. Subclasses can therefore log, read init parameters and look up other
 * pluggables through themselves. verifyStanza checks a stanza against a keyword token map; parse
 * errors are logged as config errors and then thrown as a PluggableException. Config-error logging
 * puts the ini file info first, as type 4 messages or text. init must run first, since until then
 * the stored config is null and the delegating methods throw NullPointerException.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.ParseTokenException;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TokenUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class GenericPluggable implements Pluggable, PluggableConfig {
  /**
   * Transient, so Java serialization does not write the config.
   */
  private transient PluggableConfig config;

  public void init(PluggableConfig config) throws PluggableException  {
    // Rejecting null here means that, once init has run, the delegating methods always have a
    // config.
    if ( config == null )
      throw new PluggableException("Invalid value (null) specified on call to GenericPluggable.init()");
    this.config = config;
  }

  public PluggableContext getPluggableContext() {
    return getPluggableConfig().getPluggableContext();
  }

  public Pluggable getPluggable(String name, Class c) throws PluggableException {
    return getPluggableContext().getPluggable(name, c);
  }

  /**
   * Unlike getPluggable, a null lookup becomes an exception under key GPLUG01, carrying the name
   * and class name.
   */
  public Pluggable getCompletePluggable(String name, Class c)  throws PluggableException {
    Pluggable p = getPluggableContext().getPluggable(name, c);
    if ( p == null )
      throw new PluggableException(this, "GPLUG01", new Object[] {name,c.getName()}, "com_ibm_webos_plugin_PluginLog");
    return p;
  }

  public boolean getTaskStats(TaskStats t)  {
    return getPluggableConfig().getTaskStats(t);
  }

  public String getInitParameter(String name)  {
    return getPluggableConfig().getInitParameter(name);
  }

  public void store(OutputStream out) throws IOException  {
    getPluggableConfig().store(out);
  }

  public Iterator getInitParameterNames()  {
    return getPluggableConfig().getInitParameterNames();
  }

  /**
   * The name is the init parameter stored under Keywords.nameKey.
   */
  public String getName(){
    return getInitParameter(Keywords.nameKey);
  }

  /**
   * A ParseTokenException with nested errors logs each one under GP02 with its key; otherwise its
   * message is logged under GP03. Either way the method then throws.
   */
  public String[] verifyStanza(Map tokens) throws PluggableException {
    try {
      return TokenUtil.verifyStanza(tokens, getPluggableConfig());
    }
    catch (ParseTokenException e) {
      if ( e.errors != null ) {
        ParseTokenException[] ees = e.errors;
        for ( int i=0; i<ees.length; i++ ){
          logConfigError("GP02", ees[i].key, ees[i].getMessage());
        }
      }
      else
        logConfigError("GP03", e.getMessage(), null);
      throw new PluggableException(getPluggableConfig(), "failed initialization");
    }
  }

  /**
   * Returns true only when verifyStanza gives back null. Any entries it returns are logged,
   * comma-joined, under GP01.
   */
  public boolean verifyCompleteStanza(Map tokens) throws PluggableException {
    String[] others = verifyStanza(tokens);
    if ( others != null ) {
      logConfigError("GP01", StringUtil.concat(others, ", "), null);
      return false;
    }
    return true;
  }

  public void logConfigError(String key, Object arg1, Object arg2) {
    logConfigError(key, arg1, arg2, "com_ibm_webos_plugin_PluginLog");
  }

  /**
   * Overwrites args[0] with the ini file info, so callers must pass an array with at least one
   * slot and keep the first one free.
   */
  public void logConfigError(String key, Object[] args) {
    args[0] = IniFile.getIniFileInfo(this);
    message(4L, getClass().getName(), "ErrorConfig", key, args, "com_ibm_webos_plugin_PluginLog");
  }

  /**
   * The ini file info always comes first in the message arguments, then arg1 and arg2.
   */
  public void logConfigError(String key, Object arg1, Object arg2, String msgfile) {
    message(4L, getClass().getName(), "ErrorConfig", key, new Object[] {IniFile.getIniFileInfo(this), arg1, arg2}, msgfile);
  }

  /**
   * The ini file info is joined straight onto msg, with no separator added.
   */
  public void logConfigError(String msg) {
    text(4L, getClass().getName(), "ErrorConfig", IniFile.getIniFileInfo(this) + msg, null);
  }

  /**
   * Logged under id "Exception", with the runtime class name as the logging class.
   */
  public void exception(Throwable e) {
    exception(132L, getClass().getName(), "Exception", e);
  }

  public void log(String id, String msg)  {
    getPluggableConfig().log(id, msg);
  }

  public void log(String msg)  {
    getPluggableConfig().log(msg);
  }

  public void log(Throwable exception, String id, String msg)  {
    getPluggableConfig().log(exception, id, msg);
  }

  public void log(Throwable exception, String msg)  {
    getPluggableConfig().log(exception, msg);
  }

  public void message(long type, Object loggingClass, String id, String key, Object[] args, String msgfile)  {
    getPluggableConfig().message(type, loggingClass, id, key, args, msgfile);
  }

  public void message(long type, Object loggingClass, String id, String key, Object arg1, Object arg2, String msgfile)  {
    getPluggableConfig().message(type, loggingClass, id, key, arg1, arg2, msgfile);
  }

  public void text(long type, Object loggingClass, String id, String text, Object[] args)  {
    getPluggableConfig().text(type, loggingClass, id, text, args);
  }

  public void text(long type, Object loggingClass, String id, String text, Object arg1, Object arg2)  {
    getPluggableConfig().text(type, loggingClass, id, text, arg1, arg2);
  }

  public void exception(long type, Object loggingClass, String id, Throwable throwable)  {
    getPluggableConfig().exception(type, loggingClass, id, throwable);
  }

  public String getPluggableInfo() {
    return getClass().getName();
  }

  public PluggableConfig getPluggableConfig() {
    return config;
  }

  /**
   * Does nothing in this class.
   */
  public void destroy() {
  }

}
