/*
 * Turns job events into task objects on a FIFO dispatcher queue, so that registered
 * JobStatePluggable objects are notified from dispatcher threads rather than the caller's thread.
 * Each public method captures its arguments in one JobChange subclass and enqueues it. When a task
 * runs, run calls process once for each plugin, in array order, and the subclass forwards the
 * captured values to the matching plugin callback.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.JobStatePluggable;
import com.ibm.webos.api.stats.JobStats;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.util.LogInterface;

/**
 * Dispatcher container for task objects. Calls the JobStatePluggable object out of a dispatcher thread.
 */
public class JobStateReflector {
	FIFODispatcherQueue queue;
	JobStatePluggable[] jsplugs;

	public JobStateReflector(JobStatePluggable[] jsplugs, LogInterface loginter) {
		this.jsplugs = jsplugs;
		queue = new FIFODispatcherQueue("JobStateReflector", 1, loginter);
	}
	
	public void jobReceived(AsyncRequest request) {
		// The request's fields are read here, on the caller's thread, not later when the task
		// runs.
		JobStats jstats = new JobStats(request.getID());
		jstats.externalID = request.getTrigID();
		jstats.qpolicy = request.getQpolicy();
		jstats.handlerName = request.requestHandler.getName();
		queue.enqueue(new JobReceived(jstats));
	}

	public void stateChanged(String iid, int newstate) {
		queue.enqueue(new JobStateChanged(iid, newstate));
	}

	public void jobPurged(String iid) {
		queue.enqueue(new JobPurged(iid));
	}
	
	public void jobComplete(String iid) {
		queue.enqueue(new JobComplete(iid));
	}

	public void metaChanged(String iid, String tag, String newvalue) {
		queue.enqueue(new JobMetaChanged(iid, tag, newvalue));
	}

	abstract class JobChange implements Runnable {
		public long timeStamp;

		/**
		 * The try is the loop body, so a plugin that throws is logged and the remaining plugins
		 * still get the event.
		 */
		public void run() {
			for (int i = 0; i < jsplugs.length; i++)
				try {
					process(jsplugs[i]);
				} catch (Throwable t) {
					Daedalus.exception(t);
				}
		}

		/**
		 * Receives one plugin at a time. Implementations call just the callback for their event
		 * kind.
		 */
		public abstract void process(JobStatePluggable plugin);
	}

	class JobReceived extends JobChange {
		JobStats jstats;

		JobReceived(JobStats jstats) {
			this.jstats = jstats;
		}

		public void process(JobStatePluggable plugin) {
			plugin.jobReceived(jstats);
		}
	}

	class JobStateChanged extends JobChange {
		String iid;
		int newstate;
		JobStateChanged(String iid, int newstate) {
			this.iid = iid;
			this.newstate = newstate;
		}

		public void process(JobStatePluggable plugin) {
			plugin.stateChanged(iid, newstate);
		}
	}

	class JobPurged extends JobChange {
		String iid;
		JobPurged(String iid) {
			this.iid = iid;
		}

		public void process(JobStatePluggable plugin) {
			plugin.jobPurged(iid);
		}
	}
	
	class JobComplete extends JobChange {
		String iid;
		JobComplete(String iid) {
			this.iid = iid;
		}

		public void process(JobStatePluggable plugin) {
			plugin.jobComplete(iid);
		}
	}

	class JobMetaChanged extends JobChange {
		String iid;
		String key;
		String newvalue;

		JobMetaChanged(String iid, String key, String newvalue) {
			this.iid = iid;
			this.key = key;
			this.newvalue = newvalue;
		}

		public void process(JobStatePluggable plugin) {
			// The field is named key, but it carries the tag passed to metaChanged.
			plugin.metaChanged(iid,key, newvalue);
		}
	}
}
