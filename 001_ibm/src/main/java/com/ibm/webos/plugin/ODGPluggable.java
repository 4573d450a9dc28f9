/*
 * Wraps an ODG object so the server can load it as a pluggable, handing naming, configuration,
 * logging and exception reporting to a GenericPluggable helper. During init, configuration tokens
 * are mapped to setters that write this object's fields. Only after the stanza check passes does
 * initialize build the ODG directory and open the ODG with those field values. A SemaphoreQueue
 * provides an external lock through getLock and relLock, which callers are expected to pair.
 * destroy closes the ODG before destroying the helper.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.dispatcher.SemaphoreQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.ODG;
import com.ibm.webos.odg.ODGFatalException;

import java.io.File;

public class ODGPluggable extends ODG implements com.ibm.webos.api.Pluggable, StatsProducer {

	/**
	 * Both file names begin with a separator because initialize appends them directly to odgroot.
	 */
	protected String	odgfile = File.separatorChar + "odgfile.odg";
	protected String	odgrecover = File.separatorChar + "odgfile.audit";
	protected String	odgroot;
	private GenericPluggable plug;
	private SemaphoreQueue lock = new SemaphoreQueue();

	//
	//	Configuration variables
	//
	int		edge_threshold   = 50;
	int		initial_hashtable_size  = 4999;
	float	hash_load_factor = (float) 0.75;
	int		odg_debug  = 0;
	String[]	edges = { "composition" };
	
	public ODGPluggable() {
		plug =	new GenericPluggable();
	}

	//
	//	Initialize the pluggable and its ODG object.
	//
	public void init(com.ibm.webos.api.PluggableConfig config) throws com.ibm.webos.api.PluggableException {

		plug.init(config);

		java.util.HashMap tokens =	new java.util.HashMap(10);

		// The setter map is filled before verifyCompleteStanza receives it. If that check returns
		// false, initialize is skipped and a PluggableException is thrown.
		setConfigTokens(tokens);

		boolean rc = plug.verifyCompleteStanza(tokens);
		if (rc) 
			rc = initialize();
		if (!rc)
			throw new com.ibm.webos.api.PluggableException(config, "failed initialization");
	}
	protected void setConfigTokens(java.util.Map tokens) {
		tokens.put("edges", new com.ibm.webos.util.StringArrayTokenData() {
			protected boolean setValue(String[] value) { edges = value; return true; }
		});

		tokens.put("edge-threshold", new com.ibm.webos.util.IntTokenData() {
		    protected boolean setValue(int value) { edge_threshold = value; return true; }
	    });

        tokens.put("initial-hashtable-size", new com.ibm.webos.util.IntTokenData() {
            protected boolean setValue(int value) { initial_hashtable_size = value; return true; }
        });

        tokens.put("hash-load-factor", new com.ibm.webos.util.FloatTokenData() {
            protected boolean setValue(float value) { hash_load_factor = value; return true; }
        });

        tokens.put("debug-commit", new com.ibm.webos.util.BooleanTokenData() {
            protected boolean setValue(boolean value) { if (value) odg_debug |= 1; return true; }
	    });

        tokens.put("debug-htod", new com.ibm.webos.util.BooleanTokenData() {
            protected boolean setValue(boolean value) { if (value) odg_debug |= 2; return true; }
        });

        tokens.put("debug-init", new com.ibm.webos.util.BooleanTokenData() {
            // OR-ing 3 sets bits 1 and 2, the same bits that debug-commit and debug-htod set
            // separately.
            protected boolean setValue(boolean value) { if (value) odg_debug |= 3; return true; }
        });

        tokens.put("debug-general", new com.ibm.webos.util.BooleanTokenData() {
            protected boolean setValue(boolean value) { if (value) odg_debug |= 4; return true; }
        });
	}
	public String getPluggableInfo() {
		return plug.getPluggableInfo();
	}
	/**
	 * Destroy the pluggable
	 */
	public void destroy() {
		// A failed close is reported instead of thrown, so plug.destroy still runs.
		try { close(); }
		catch (ODGFatalException e) { printException(e); }
		plug.destroy();
	}

	public PluggableConfig getPluggableConfig() { return plug.getPluggableConfig(); }

	public String getName() { return plug.getName(); }
	protected boolean initialize() {
		String home = plug.getPluggableContext().getServerHome();
		String tmpname = getName();
		// Slashes in the pluggable name become nested directories. On a backslash platform, a name
		// "a/b" under home H gives odgroot H\a\b.
		tmpname = tmpname.replace('/',File.separatorChar);
		odgroot = home + File.separatorChar + tmpname;
		File tmp = new File(odgroot);
		// The directory tree is created when it is missing so that the ODG and audit files can be
		// created inside it.
		if (!tmp.isDirectory())
			tmp.mkdirs();
		tmp = null;
		//
		//	Initialize the odg object.
		//
		try {
			// The debug bits are applied before init, so they are already set when the ODG
			// initializes.
			setDebug(odg_debug);
			init(odgroot + odgfile, odgroot + odgrecover, edges, initial_hashtable_size, hash_load_factor, edge_threshold);
		}
		catch (ODGFatalException e) {	
			// A config error is logged and false is returned, which makes init throw
			// PluggableException.
			plug.logConfigError("ODG01",null,null);	// could not initialize odg
			printException(e);
			return false;
		}
		
		return true;
	}

	//
	//	Report ODG statistics
	//
	public Stats getStats() {
		// A fresh stats object is built from the ODG counters on every call.
		ODGStats stats = new ODGStats(getName());
		stats.getStatsFromOdg(getCounterObject());
		return stats;
	}

	/**
	* Get ODG lock    
	*/
	public void getLock() {
		lock.p();
	}

	/**
	* Release ODG lock
	*/
	public void relLock() {
		lock.v();
	}
	/**
	 * Shut down the ODG lock with the given wait object.
	 */
	public void shutdown(WaitObject wcnt) {
		lock.shutdown(wcnt);
	}

	//
	//	Misc functions
	//

	protected void log(String message) {
		plug.text(1073741824L, this.getClass().getName(),"ODG",message,null,null);
	}

	protected void error(String message) {
		plug.text(4L, this.getClass().getName(),"Error",message,null,null);
	}

	protected void printException(Throwable t) {
		plug.exception(t);
	}
}
