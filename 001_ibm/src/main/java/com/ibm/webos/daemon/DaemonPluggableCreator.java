/*
 * Turns a configured class name into a new Pluggable instance and wraps it in a
 * DaemonPluggableConfig. A creator can carry a required interface loaded by name, a default class
 * used when none is configured, and a map that renames configured class names. createPluggable
 * reports each failure as a configuration error through Daemon.log and returns null rather than
 * throwing.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.util.Keywords;

import java.util.Map;
import java.util.Properties;

//=========================================================
// Class:	DaemonPluggableCreator
// Extends:	None
// Implements:	none
//
// Description:	Creates and sets up pluggables prior to their
//		initialization.
//=========================================================
public class DaemonPluggableCreator {

    /**
     * Null when the constructor got a null type, in which case createPluggable checks only for
     * Pluggable.
     */
    protected Class iface;
    protected String defaultName = null;
    /**
     * Maps a configured class name to the class name actually loaded.
     */
    protected Map shortcuts = null;


    //=======================================================
    // DaemonPluggableCreator
    //=======================================================
    public DaemonPluggableCreator(
	String key,
	String type,
	String defaultName,
	Map shortcuts
    ) throws ClassNotFoundException
    {
	this(type);
	this.defaultName = defaultName;
	this.shortcuts = shortcuts;
    }

    //=======================================================
    // DaemonPluggableCreator
    //=======================================================
    public DaemonPluggableCreator(
	String type
    ) throws ClassNotFoundException
    {
        // Any other Throwable from loading the class, such as an error in its static initializer,
        // becomes a ClassNotFoundException carrying only its message.
        try {
			if (type != null) {
		    	iface = Class.forName(type);
			}
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Throwable e) {
			throw new ClassNotFoundException(e.getMessage());
		}
    }

    //=======================================================
    // handleShortcuts
    //=======================================================
    String handleShortcuts(
	String className
    ) {
	if (shortcuts!=null) {
	    // The lookup is done once, not chained: if A maps to B and B maps to C, A loads B.
	    String newname = (String)shortcuts.get(className);
	    if (newname!=null) {
		return newname;
	    }
	}
	return className;
    }

    //=======================================================
    // createPluggableConfig
    //=======================================================
    public DaemonPluggableConfig createPluggableConfig(
	PluggableContext ctext,
	Properties p,
	Pluggable plug
    ) {
	// Factory point for the config wrapper; the result is returned without being initialized.
	return new DaemonPluggableConfig(ctext, p, plug);
    }

    //=======================================================
    // createPluggable
    //=======================================================
    public Pluggable createPluggable(
	String className,
	String configinfo
    ) {
	Pluggable plug = null;
	if (className==null) {
	    // The default class is used only when the configuration names no class.
	    className = defaultName;
	}
	if (className==null) {
	    Daemon.log.logConfigError("DCreator01", configinfo, Keywords.classKey);
	} else {
	    // Do any renaming needed for compatibility
	    className = handleShortcuts(className);
	    try {
		// Make sure the new class is a Pluggable and if we explicitly specified the
		// interface to return then make sure it is that interface
		Class c = Class.forName(className);
		// The check runs before instantiation, so a class that is not a Pluggable is never
		// constructed.
		if (!Pluggable.class.isAssignableFrom(c)) {
		    Daemon.log.logConfigError("DCreator02", new Object[] { configinfo, className, "com.ibm.webos.api.Pluggable" });
		} else {
		    // Make sure the class constructs without arguments.
		    Object newo = c.newInstance();
		    // A Pluggable that lacks the required interface is rejected, and the error names that
		    // interface.
		    if (iface!=null && !iface.isInstance(newo)) {
			Daemon.log.logConfigError("DCreator02", new Object[] { configinfo, className, iface.getName() });
		    } else if (newo instanceof Pluggable) {
			plug = (Pluggable)newo;
		    } else {
			Daemon.log.logConfigError("DCreator02", new Object[] { configinfo, className, "com.ibm.webos.api.Pluggable" });
		    }
		}
	    } catch (Throwable e) {
		// Catches load, access and construction failures alike, reporting the exception's toString
		// text with the config info and class name.
		Daemon.log.logConfigError("DCreator03", new Object[] { configinfo, className, e.toString() });
	    }
	}
	return plug;
    }
}
