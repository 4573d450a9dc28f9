/*
 * Runs each request at once on the calling thread and counts how many it has run, reporting that
 * count as its task statistics; it also loads and caches the HttpAuthPluggable class used to look
 * up the auth plug-in.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;

public abstract class SyncHandler extends DaedalusHandler {

	protected int totalRequests = 0;

	/*
	 *  Set the HttpAuth plugin
	 */
	protected void setHttpAuth(String name) throws PluggableException {
		// Loads the class object on first use and caches it in the static field.
		auth = (HttpAuthPluggable) getCompletePluggable(name,
					httpAuthPluggableClass != null ? httpAuthPluggableClass
								       : (httpAuthPluggableClass = classForName("com.ibm.webos.api.HttpAuthPluggable")));
	}

	public void execute(DaedalusRequest dreq)
	{
		// The counter is updated under the handler's lock, the same lock getTaskStats() reads it
		// under.
		synchronized(this)
		{
			totalRequests++;
		}

		dreq.run();
		// The response is set only after run() returns, since the request runs on this thread.
		dreq.setSyncResponse();
	}

	public Stats getStats() {
		TaskStats tstats = new TaskStats(getName());
		getTaskStats(tstats);
		tstats.type="sync-handler";
		return tstats;
	}

	/**
	 * Return TaskStats for this handler.
	 */
	public boolean getTaskStats(TaskStats stats) {
		synchronized (this) {
			stats.totalAdded = totalRequests;
		}
		// Zero because no worker threads of its own run requests.
		stats.numthreads = 0;
		return true;
	}

	/*
	 * Hooks for authPlugin lookup
	 */
	static Class httpAuthPluggableClass = null;
	static Class classForName(String s)
	{
		try {
	    		Class c = Class.forName(s);
	    		return c;
		}
		catch (java.lang.ClassNotFoundException e)
		{
	    		// Turns a missing class into an Error, so callers need not catch a checked
	    		// exception.
	    		throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
