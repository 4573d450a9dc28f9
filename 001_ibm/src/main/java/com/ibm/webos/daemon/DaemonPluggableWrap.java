package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.util.IniFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class is what maintains the map of pluggables
 * This class is used internally by the Daemon.
 */

public class DaemonPluggableWrap {
    private HashMap plugs;
    private HashMap handlers;
    /**
     * Set by any failed creation or init; the remaining pluggables are still processed.
     */
    private boolean isError;

    public static void handlePluggableException(
	PluggableException e)
    {
	Daemon.log.logConfigError("DWrap01", e.getMessage(), null);
    }

    public DaemonPluggableWrap(
	DaemonPluggableContext context,
	Iterator it) 
    {
	plugs = new HashMap();
	handlers = new HashMap();
	isError = false;
	while( it.hasNext()) {
	    // Each entry maps a pluggable name to its Properties.
	    Map.Entry entry = (Map.Entry) it.next();
	    String name =(String) entry.getKey();
	    Properties prop =(Properties) entry.getValue();
	    Pluggable plug = null;
	    DaemonPluggableCreator creator = null;
	    // Get the creator object for the particular type of Pluggable
	    // This determines whether we can even create and initialize
	    // the pluggable at all.
	    try {
		creator = context.daed.getCreatorFor(prop);
	    } catch ( ClassNotFoundException e) {
		Daemon.log.logConfigError("DWrap02", 
		    new Object[] {IniFile.getIniFileInfo(prop), name, e.toString()});
		isError = true;		
	    }
	    // Skipped without construction; a null creator returned without an exception does not set
	    // isError.
	    if (creator==null) {
		continue;
	    }
	    // Now create the actual Pluggable
	    plug = creator.createPluggable(
		prop.getProperty(DaemonKeywords.classKey), 
		IniFile.getIniFileInfo(prop));
	    if (plug==null) {
		isError = true;
		continue;
	    }
	    // Now setup a PluggableConfig object for the pluggables
	    DaemonPluggableConfig d = creator.createPluggableConfig(context, prop, plug);
	    // An entry with a name already present replaces the earlier config.
	    plugs.put(name, d);
	    // If Pluggable is instance of handler then put appropriate name into
	    // the map
	    if (plug instanceof HttpHandler) {
		// Handlers are a subset of plugs sharing the same config objects.
		handlers.put(name, d);
	    }
	}
    }

    /**
     * Initialize all of the Pluggables configured
     */
    public boolean init()
    {
	// Initialize everything in the list
	DaemonPluggableConfig d;
	// HashMap order, so the order in which pluggables are initialized is unspecified.
	Iterator plugit = this.values();
	while ( plugit.hasNext() ) {
	    d = (DaemonPluggableConfig) plugit.next();
	    try {
		d.init();
	    } catch (PluggableException e) {
		handlePluggableException(e);
		isError = true;
	    }
	}
	// False if any pluggable failed construction or init, not just init.
	return !isError;
    }

    /**
     * This function is used to Enqueue work for a Pluggable
     */
    public void enqueue(
	Pluggable p,
	Task t
    ) throws DispatchingException {
	PluggableConfig c = p.getPluggableConfig();
	if (c instanceof DaemonPluggableConfig) {
	    ((DaemonPluggableConfig)c).enqueue(p,t);
	} else {
	    throw new DispatchingException("Requested Pluggable does not return a valid PluggableConfig object");
	}
    }

    /**
     * This function changes the status of the task queue of a pluggable
     */
    public boolean changeStatus(
	Pluggable p,
	int status
    ) {
	PluggableConfig c = p.getPluggableConfig();
	if (c instanceof DaemonPluggableConfig) {
	    return ((DaemonPluggableConfig)c).changeStatus(status);
	} else {
	    // Unlike enqueue, this reports a foreign config with an unchecked exception.
	    throw new IllegalStateException("Requested Pluggable does not return a valid PluggableConfig object");
	}
    }

    /**
     * Get an HTTP handler
     */
    public HttpHandler getHttpHandler ( String name )
	throws PluggableException
    {
	DaemonPluggableConfig d =(DaemonPluggableConfig) handlers.get(name);
	if (d==null) {
	    return null;
	}
	// Initializes the plug on first lookup and throws if its init failed.
	return (HttpHandler)d.getPluggable();
    }

    /**
     * Get a named pluggable
     */
    public Pluggable getPluggable (
	String name
    ) throws PluggableException {
	DaemonPluggableConfig d =(DaemonPluggableConfig) plugs.get(name);
	if (d==null) {
	    return null;
	}
	return d.getPluggable();
    }

    /**
     * Get the PluggableConfig of a named pluggable
     */
    public DaemonPluggableConfig getPluggableConfig (
	String name
    ) throws PluggableException {
	DaemonPluggableConfig d =(DaemonPluggableConfig) plugs.get(name);
	// Unlike getPluggable, this does not initialize; null when the name is unknown.
	return d;
    }

    /**
     * Used to determine that a pluggable is a log pluggable
     */
    public void setLog(
	String name
    ) throws PluggableException {
	DaemonPluggableConfig d =(DaemonPluggableConfig) plugs.get(name);
	// Log pluggables send their messages to stdout and are skipped by destroy.
	d.isLog = true;
    }

    /**
     * This function will remove everything in list by calling destroy
     */
    public void destroy() {
	DaemonPluggableConfig d;
	Iterator plugit = this.values();
	while ( plugit.hasNext() ) {
	    d = (DaemonPluggableConfig) plugit.next();
	    // Runs in HashMap order; each config decides whether its plug is destroyed.
	    d.destroy();
	}
    }

    public Iterator values() {
	return plugs.values().iterator();
    }


}
