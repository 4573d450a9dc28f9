/*
 * Base pluggable that stores the PluggableConfig passed to init and forwards nearly every config,
 * lookup, stats and logging call to it, so init must run before any other method; until then
 * getPluggableConfig returns null and each forwarding method fails with a NullPointerException.
 * Subclasses build a map of token callbacks and pass it to verifyCompleteStanza, which calls
 * verifyStanza, which hands the map and the config to TokenUtil.verifyStanza. Parse errors are
 * turned into logged configuration errors plus a PluggableException, and missing tokens into one
 * logged error and a false result. The logConfigError overloads prefix each message with
 * IniFile.getIniFileInfo(this) and report it at level 4 under the "ErrorConfig" type.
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

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic pluggable.  This implements the (mostly trivial) pluggable
 * methods for convenience of specialized classes.
 */
public class GenericPluggable implements Pluggable, PluggableConfig{
    /**
     * Marked transient, so Java serialization skips it and a deserialized instance holds null
     * until init is called again.
     */
    private transient PluggableConfig config;
    /**
     * Rejects null up front so later forwarding calls never meet a missing config.
     */
    public void init(PluggableConfig config) throws PluggableException{
	if (config == null)
	    throw new PluggableException("Invalid value (null) specified on call to GenericPluggable.init()");
	this.config = config;
    }
    public PluggableContext getPluggableContext(){ return getPluggableConfig().getPluggableContext(); }
    public Pluggable getPluggable(String name, Class c) throws PluggableException{ return getPluggableContext().getPluggable(name, c); }
    /**
     * Unlike getPluggable, a failed lookup never returns null here: it throws GPLUG01 with the
     * requested name and class name as message arguments.
     */
    public Pluggable getCompletePluggable(String name, Class c) throws PluggableException{ 
	Pluggable obj = getPluggableContext().getPluggable(name, c);
	if (obj==null){
	    throw new PluggableException(this, "GPLUG01", new Object[]{name, c.getName()}, "com_ibm_webos_plugin_PluginLog");
	}
	return obj;
    }
    public boolean getTaskStats(TaskStats stats) { 
	return getPluggableConfig().getTaskStats(stats); 
    }
    public String getInitParameter(String name) { return getPluggableConfig().getInitParameter(name); }
    public void store(OutputStream stream) { getPluggableConfig().store(stream); }    
    public void destroy() { }
    public Iterator getInitParameterNames() { return getPluggableConfig().getInitParameterNames(); }

    public String getName(){ return getInitParameter(Keywords.nameKey); }

    /**
     * Returns false instead of throwing when tokens are missing; parse errors still escape as the
     * PluggableException thrown by verifyStanza.
     */
    public boolean verifyCompleteStanza(Map tokenValues) throws PluggableException{
	// First just find missing tokens
	String[] missing = verifyStanza(tokenValues);
	// A non-null result lists the missing tokens, joined for the message, e.g. {"port", "root"}
	// becomes "port, root".
	if (missing != null){
	    logConfigError("GP01", StringUtil.concat(missing, ", "), null);
	    return false;
	}
	return true;
    }

    /**
     * Returns what TokenUtil reports as missing tokens; verifyCompleteStanza treats null as
     * nothing missing.
     */
    public String[] verifyStanza(Map tokenValues) throws PluggableException{
	try{
	    return TokenUtil.verifyStanza(tokenValues, getPluggableConfig());
	}catch(ParseTokenException pte){
	    // An aggregate exception carries one nested error per bad token, and each is logged under
	    // GP02 with its key and message; a single error has no nested list and is logged under
	    // GP03.
	    if (pte.errors != null){
		ParseTokenException[] errors = pte.errors;
		for (int i = 0; i<errors.length; i++){
		    logConfigError("GP02", errors[i].key, errors[i].getMessage());
		}
	    }else{
		logConfigError("GP03", pte.getMessage(), null);
	    }
	    // Thrown after all errors are logged, so every bad token is reported before initialization
	    // stops.
	    throw new PluggableException(getPluggableConfig(), "failed initialization");
	}
    }

    /**
     * Overwrites the caller's args[0] with the ini-file location, so the array must have at least
     * one element and its first slot is reserved for that value.
     */
    public void logConfigError(String key, Object[] args) {
	args[0] = IniFile.getIniFileInfo(this);
	message(4L, getClass().getName(), "ErrorConfig", key, args, "com_ibm_webos_plugin_PluginLog");
    }

    public void logConfigError(String code, Object arg1, Object arg2){
	logConfigError(code, arg1, arg2, "com_ibm_webos_plugin_PluginLog");
    }
    /**
     * Argument order is fixed: ini-file location, then arg1, then arg2, which the catalog message
     * for code may reference.
     */
    public void logConfigError(String code, Object arg1, Object arg2, String catalog){
	message(4L, 
		this.getClass().getName(), 
		"ErrorConfig", 
		code, 
		new Object[]{IniFile.getIniFileInfo(this), arg1, arg2},
		catalog);
    }
    /**
     * Free-text variant: the user text is appended directly to the ini-file location with no
     * separator and no catalog lookup.
     */
    public void logConfigError(String userText){
	text(4L, 
	     this.getClass().getName(), 
	     "ErrorConfig", 
	     IniFile.getIniFileInfo(this) + userText, 
	     null);
    }
    public void exception(Throwable e){
	exception(132L, this.getClass().getName(), "Exception", e);
    }

    public void log(final String source, final String text) { getPluggableConfig().log(source, text); }
    public void log (final String text) { getPluggableConfig().log(text); }
    public void log (final Throwable error, final String source, final String text) { getPluggableConfig().log(error, source, text); }
    public void log (final Throwable error, final String text) { getPluggableConfig().log(error, text); }
    public void message(final long level, final Object source, final String msgName, final String messageId, final Object[] params, String catalog) { getPluggableConfig().message(level, source, msgName, messageId, params, catalog); }
    public void message(final long level, final Object source, final String msgName, final String messageId, final Object param0, final Object param1, String catalog) { getPluggableConfig().message(level, source, msgName, messageId, param0, param1, catalog); }
    public void text(final long level, final Object source, final String type, final String messageText, final Object[] params) { getPluggableConfig().text(level, source, type, messageText, params); } 
    public void text(final long level, final Object source, final String type, final String messageText, final Object param0, final Object param1) { getPluggableConfig().text(level, source, type, messageText, param0, param1); } 
    public void exception(final long level, final Object source, final String type, final Throwable error) { getPluggableConfig().exception(level, source, type, error); }

    /**
     * Reports only the runtime class name, so subclasses inherit a name that identifies them
     * without overriding.
     */
    public String getPluggableInfo() { return this.getClass().getName(); }

    public PluggableConfig getPluggableConfig() { return config; }

}
