package com.ibm.webos.daedalus;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.BaseTaskHandler;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.dispatcher.DispatcherQueue;

/**
 * This task handler handles tasks which apply to the entire daemon, rather
 * than to any particular handler. This handler receives all global tasks
 * and pushes them onto Daedalus' static globalFIFOQueue.
 */
public class GlobalTaskHandler extends BaseTaskHandler {

	public GlobalTaskHandler(String name) {
		super(name, Daemon.log);
	}

	/**
	 * All global tasks share Daedalus.globalFIFOQueue. A requeue is rejected with
	 * IllegalStateException instead of being queued twice.
	 */
	protected void do_enqueue(Task task, boolean requeue) {
		if (requeue)
			throw new IllegalStateException("Global tasks should never be requeued");
		Daedalus.globalFIFOQueue.enqueue(task);
	}

	/**
	 * Returns the same queue that do_enqueue writes to.
	 */
	protected DispatcherQueue getQueue() {
		return Daedalus.globalFIFOQueue.getQueue();
	}

}
