package com.ibm.webos.daedalus;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.SelfDispatching;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.DispatcherStats;
import com.ibm.webos.dispatcher.FIFOQueue;
import com.ibm.webos.dispatcher.QueueManagerInterface;
import com.ibm.webos.dispatcher.RoundRobinQueue;
import com.ibm.webos.dispatcher.SequentialQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Map;

/**
	This is the parent class for handlers that use the
	asynhronous request queue.  Consequently the request
	processing API on this class differs from the
	API for the standard synchronous request processing
	found on DaedalusHandler.

	<p>The following setup parameters apply to this
	plugin.  The general pattern is to read data from
	a source, process it using a presink, and then
	pass the results to one or more sinks.

	<li>	source=&lt;config name&gt;
			this specifies the source plugin to use.  This
			will be a Source Pluggable.
	<li>	presink=&lt;config name&gt;
			this specifies the presink to use.  This
			can be omitted if no presink is used.
	<li>	sink=&lt;config name&gt;&lt;sink-config-name&gt;...
			this specified the list of output sink plugins
			to put the data onto.
	<li>	num-threads=&lt;integer&gt;
		how many threads to use in this plugin.  Each thread
		runs through the logic implemented by this handler.
		<br><i>The default is 10.</i>
*/

public abstract class AsyncHandler extends DaedalusHandler
{
	protected String externalName = "";		// external name for output

	// configured pluggables - names
	String sourcename;
	String[] sinknames;
	String[] acknames;
	String[] nacknames;
	String presinkname;

	// the request queues and the returned pluggable objects
	FIFOQueue fifoQueue;				// qpolicy 0
	private SequentialQueue sequencedQueue;	// qpolicy 1 and 2
	private DispatcherQueue mainqueue;
	protected Pluggable source;			// the configured source
	protected Pluggable[] sinks = null;		// the sinks as named in config
	protected Pluggable[] acks;			// ack if success
	protected Pluggable[] nacks;			// ack if failure
	protected Pluggable presink;

	protected int numthreads = 10;		// number of threads to use in the servlet
	protected int activethreads = 0;
	int failed = 0;
	long milliQueued = 0;
	int numQueued = 0;
	long milliExecuted = 0;
	int numExecuted = 0;
	WaitObject waiter = null;

	static Class sourceClass;
	static Class presinkClass;
	static Class ackClass;
	static Class sinkClass;
	
	protected void setConfigTokens(Map tokens)
	{
		super.setConfigTokens(tokens);

		tokens.put("source", new StringTokenData()
	    {
			protected boolean setValue(String value)
		    {
				sourcename = value;
		        return true;
			}
		});

		tokens.put("presink",new StringTokenData()
                {
	                protected boolean setValue(String value)
		    {
		                presinkname = value;
		                return true;
			}
                });
		
		tokens.put("sink", new StringArrayTokenData()
		{
			protected boolean setValue(String[] value)
			{
				sinknames = value;
				return true;
			}
		});

		tokens.put("ack", new StringArrayTokenData()
	    	{
			protected boolean setValue(String[] value)
		   	{
				acknames = value;
				return true;
			}
		});

		tokens.put("nack", new StringArrayTokenData()
		{
	    		protected boolean setValue(String[] value)
		    	{
				nacknames = value;
				return true;
			}
		 });

		tokens.put("num-threads", new IntTokenData()
		{	
			protected boolean setValue(int value)
			{
				numthreads = value;
				return true;
			}
		});
	}

	public void init(PluggableConfig config) throws PluggableException
	{
		super.init(config);
		HashMap tokens = new HashMap(11);
		setConfigTokens(tokens);
		// doinit runs only when the stanza passed verification, and either failure ends in a
		// PluggableException.
		boolean rc = verifyCompleteStanza(tokens);
		if (rc)
			rc = doinit();
		if (rc == false)
			throw new PluggableException(config, "failed initialization");
	}

	protected boolean doinit()
	{
		Class pclass;

		if (sourcename == null)
		{
			Daedalus.logConfigError("AsyncH01", IniFile.getIniFileInfo(this), "source");
			return false;
		}

		String tmpname = sourcename;
		// The interface class is looked up once and cached in a static field shared by all
		// instances.
		pclass = sourceClass;
		if (pclass == null) {
			try {
				pclass = Class.forName("com.ibm.webos.api.SourcePluggable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			sourceClass = pclass;
		}
		source = getConfiguredPluggable(tmpname, pclass);

		if (source == null)
			return false;
		if (checkDispatching(new Pluggable[] { source }) == false)
			return false;

                if (presinkname != null)
                {
                        tmpname = presinkname;
                        pclass = presinkClass;
                        if (pclass == null) {
                                try {
                                        pclass = Class.forName("com.ibm.webos.api.PreSinkPluggable");
                                } catch (ClassNotFoundException e) {
                                        throw new NoClassDefFoundError(e.getMessage());
                                }
                                presinkClass = pclass;
                        }
                        presink = getConfiguredPluggable(tmpname, pclass);

                        if (presink == null)
                                return false;
                        if (checkDispatching(new Pluggable[] { presink }) == false)
                                return false;
                }
		if (sinknames != null)
		{
			sinks = createSinkList(sinknames);
			if (sinks == null)
				return false;
		}
		if (checkDispatching(sinks) == false)
			return false;

		if (acknames != null)
		{
			pclass = ackClass;
			if (pclass == null) {
				try {
					pclass = Class.forName("com.ibm.webos.api.AckPluggable");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				ackClass = pclass;
			}
			acks = createList(acknames, pclass);
			if (acks == null)
				return false;
		}
		if (checkDispatching(acks) == false)
			return false;

		// nack is not required
		if (nacknames != null)
		{
			// Nack pluggables must be of the same ack type as ack pluggables.
			pclass = ackClass;
			if (pclass == null) {
				try {
					pclass = Class.forName("com.ibm.webos.api.AckPluggable");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				ackClass = pclass;
			}
			nacks = createList(nacknames, pclass);
			if (nacks == null)
				return false;
		}
		if (checkDispatching(nacks) == false)
			return false;

		// Zero or a negative count rejects the whole configuration.
		if (numthreads <= 0)
		{
			Daedalus.logConfigError("DD01", new Object[] { IniFile.getIniFileInfo(this), Integer.toString(numthreads), "num-threads" });
			return false;
		}


		createFIFOQueue();
		sequencedQueue = new SequentialQueue();
		// The worker threads take requests from both queues in turn.
		QueueManagerInterface qmgr[] = { getFIFOQueue(), sequencedQueue };
		String hashfname = FileUtil.makeValidFilename(getName());

		mainqueue = new DispatcherQueue(new RoundRobinQueue(qmgr), this);
		for (int i=0 ; i<numthreads ; i++)
		{
			// Each thread's hash file name is its index followed by the file-safe handler name, so
			// for thread 3 it is "3" plus that name.
			AsyncThread thread = new AsyncThread(this, getDaedalus().getHashdir(), i + hashfname, mainqueue);
			thread.start();
		}

		return true;
	}

	protected Pluggable[] createSinkList(String[] sinknames)
	{
		Class sinkClassT = sinkClass;
		if (sinkClassT == null) {
			try {
				sinkClassT = Class.forName("com.ibm.webos.api.SinkPluggable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			sinkClass = sinkClassT;
		}
		return createList(sinknames, sinkClassT);
	}

	protected void createFIFOQueue()
	{
		fifoQueue = new FIFOQueue();
	}

	protected FIFOQueue getFIFOQueue()
	{
		return fifoQueue;
	}

	// After this method returns the string array passed in
	// is no longer used and may be reused.
	public Pluggable[] createList(String[] names, Class type)
	{
		// The first pluggable that can't be obtained discards the whole list and returns null. An
		// empty name array gives an empty list.
		Pluggable[] ret = new Pluggable[names.length];
		for (int j=0 ; j<names.length ; j++)
		{
			ret[j] = getConfiguredPluggable(names[j], type);
			if (ret[j] == null)
				return null;
		}
		return ret;
	}

	protected Pluggable getConfiguredPluggable(String name, Class plugclass)
	{
		Pluggable p = null;

		try
		{
			// Null comes back both for a missing pluggable, which is logged here, and for a
			// PluggableException passed to the wrapper.
			p = getPluggableContext().getPluggable(name, plugclass);
			if (p == null)
			{
				Daedalus.logConfigError("AsyncH03", new Object[] { IniFile.getIniFileInfo(this), plugclass.getName(), name });
			}
		}
		catch (PluggableException e)
		{
			DaemonPluggableWrap.handlePluggableException(e);
		}
		return p;
	}

	protected boolean checkDispatching(Pluggable[] thep)
	{
		boolean rc = true;
		// An absent list counts as valid, which lets optional ack, nack and sink lists pass.
		if (thep == null)
			return true;
		for (int i=0 ; i<thep.length ; i++)
		{
			// Every pluggable is checked, so all offenders are logged before false is returned.
			if (!(thep[i] instanceof SelfDispatching) && (!(thep[i] instanceof SystemDispatching)))
			{
				Daedalus.logConfigError("AsyncH02", new Object[] { IniFile.getIniFileInfo(this), thep[i].getPluggableConfig().getName() });
				rc = false;
			}
		}
		return rc;
	}

	// Simplified enqueue wrapper which doesn't require use of trycatch
	protected void enqueue(Pluggable p, Task t)
	{
		try
		{
			getPluggableContext().enqueue(p, t);
		}
		catch (DispatchingException e)
		{
			Daedalus.text(4L, this.getClass().getName(), t.getID(), "Error dispatching to {0}: {1}", p.getPluggableConfig().getName(), e.toString());
			// A dispatch failure becomes the task's final error instead of an exception, and the
			// caller carries on.
			t.setFinalError(e.toString());
		}
	}

	public boolean makeAbsolute()
	{
		return true;
	}

	public Stats getStats()
	{
		AsyncStats t = new AsyncStats(getName());
		getTaskStats(t);

		// The timing counters are read and reset under this object's
		// lock, separately from the task stats above.
		synchronized(this)
		{
			t.milliQueued = milliQueued;
			t.numQueued = numQueued;
			t.milliExecuted = milliExecuted;
			t.numExecuted = numExecuted;
			milliQueued = 0;
			numQueued = 0;
			milliExecuted = 0;
			numExecuted = 0;
		}
		t.type = externalName;
		return t;
	}

	protected synchronized void updateQueueTime(long time)
	{
		milliQueued += time;
		numQueued++;
	}

	protected synchronized void updateExecuteTime(long time)
	{
		milliExecuted += time;
		numExecuted++;
	}

	public boolean getTaskStats(TaskStats t)
	{
		// the failed counter is guarded by mainqueue
		DispatcherStats d;
		// Failed is updated under the mainqueue lock in updateFailed, so it is read under the same
		// lock here.
		synchronized(mainqueue)
		{
			d = mainqueue.getDispatcherStats();
			t.failed = failed;
		}

		t.totalActive = d.totalActive;
		t.totalAdded = d.totalAdded;
		t.totalQueued = d.totalQueued;
		t.numthreads = numthreads;
		return true;
	}

	public void close(WaitObject w)
	{
		// The waiter is stored and incremented before the queue closes. That way the thread that
		// brings the active count to zero finds it set and decrements it.
		waiter = w;
		waiter.increment();

		mainqueue.close();
	}

	/**
		Adds the request to the async request queue and answers
		with status 202; processing continues from there.
	*/
	public void execute(final DaedalusRequest tr)
	{
		tr.setWarning("M1102", new Object[] { externalName });

		// If the request can't be saved, warn but continue anyway.
		if (!getDaedalus().saveDaedalusRequest(tr.getRequestID(), this.getName(), tr.getOrigCommand()))
			tr.setWarning("M2104", null);

		// While quiescent the request is still queued, with only a warning.
		if (getDaedalus().isQuiescent())
		{
			tr.setWarning("M2110", null);
		}
		tr.setResponseStatus(202);
		tr.setSyncResponse();
		// execute only accepts requests that are AsyncRequest instances.
		do_enqueue((AsyncRequest)tr);
	}

	public void requeue(String command, int ID)
	{
		AsyncRequest tr = createAsyncRequest(command, ID);
		tr.processCommand();
		// A command that fails to parse is acknowledged and dropped from the saved requests, not
		// queued. doComplete is used because it was never added as an active request.
		if (!tr.isError())
		{
			do_enqueue(tr);
		}
		else
		{
			doComplete(tr);
			getDaedalus().removeDaedalusRequest(ID);
		}

	}

	// Builds the request object for a requeued command.
	protected abstract AsyncRequest createAsyncRequest(String command, int id);

	// This is where the actual enqueuing takes place
	protected final void do_enqueue(AsyncRequest tr)
	{
		getDaedalus().addRequest(tr);
		// The start time is set before the enqueue because a worker thread may take the request at
		// once.
		tr.startTime = System.currentTimeMillis();

		// pick the queue by the request's queue policy
		switch (tr.getQpolicy())
		{
		   case 0:
			getFIFOQueue().enqueue(tr);
			break;
		   case 1:
		   case 2:
			sequencedQueue.enqueue(tr);
			break;
		  default:
			throw new IllegalStateException("Found invalid qpolicy=" + tr.getQpolicy());
		}
	}

	// This is run in the context of an async thread.
	public final void run(AsyncRequest tr)
	{
		// Queue time runs from the start time set in do_enqueue. It must be read here, before the
		// start time is reset below to measure execution.
		updateQueueTime(System.currentTimeMillis() - tr.startTime);

		// A request that's already purged is completed without running main.
		AsyncThread thread = (AsyncThread)Thread.currentThread();
		tr.setHashtable(thread.getHashFile());
		if (tr.isPurged())
		{
			complete(tr);
		}
		else
		{
			tr.startTime = System.currentTimeMillis();
			// After a normal return this method does not call complete, so main must see the
			// request through to completion. Only a thrown Throwable is completed here, as an
			// M9151 error.
			try
			{
				main(tr);
			}
			catch (Throwable e)
			{
				tr.setError("M9151", new Object[] { e.toString() });
				Daedalus.exception(tr.getID(), e);
				complete(tr);
			}
			// Execution time is recorded even when main throws. Purged requests add nothing to it.
			updateExecuteTime(System.currentTimeMillis() - tr.startTime);
		}
	}

	protected abstract void main(AsyncRequest tr);

	// Hook for subclasses to set the priority of presink and sink tasks;
	// does nothing by default.
	protected void setSinkPriority(Task t)
	{
	}

	// Routes the data through the presink if one is configured,
	// otherwise straight to the sinks.
	public void handlePreSink(WaitObject wcnt,
			String mime, DataInterface content, DataInterface headers,
			AsyncRequest daedr)
	{
		if (presink == null)
			writeDataToSinks(wcnt, mime, content, headers, daedr);
		else
		{
			Task task = createPreSinkTask(wcnt, mime, content, headers, daedr);
			// The priority is set before the enqueue so that it applies when the pluggable runs
			// the task.
			setSinkPriority(task);
			enqueue(presink, task);
		}
	}

	protected Task createPreSinkTask(WaitObject wcnt,
			String mime, DataInterface content, DataInterface headers,
			AsyncRequest daedr)
	{
		return new PreSinkTask(wcnt, mime, content, headers, daedr);
	}

	// Enqueues one write task per configured sink.
	protected void writeDataToSinks(WaitObject wcnt,
			String mime, DataInterface content, DataInterface headers,
			AsyncRequest dr)
	{
		// This needs sinks to be set, which only happens when a sink entry is configured.
		for (int i=0 ; i<sinks.length ; i++)
		{
			// Each sink gets its own task, but all of them share the wait object and the data.
			Task w = createWriteTask(wcnt, mime, content, headers, dr);
			setSinkPriority(w);
			enqueue(sinks[i], w);
		}
	}

	protected Task createWriteTask(WaitObject wcnt,
			String mime, DataInterface content, DataInterface headers,
			AsyncRequest dr)
	{
		return new AllWriteTask(wcnt, mime, content, headers, dr);
	}

	public boolean waitForCompletion(AsyncRequest tr, WaitObject waiter)
	{
		tr.startWaiting(waiter);
		waiter.waitForCompletion();
		tr.stopWaiting();
		if (tr.isError())
			return false;
		return true;
	}

	public void complete(AsyncRequest tr)
	{
		tr.setState(6);
		// Acks are sent and awaited before the request is removed from Daedalus.
		doComplete(tr);
		getDaedalus().removeRequest(tr);
		tr.removeCollapsed();
	}

	private void doComplete(AsyncRequest tr)
	{
		sendAck(tr);
		Daedalus.text(67108864L, this.getClass().getName(), tr.getID(),
			"{0}: finished with request", getName(), null);
		tr.clearRefs();
	}

	void sendAck(AsyncRequest tr)
	{
		if (tr.isError())
		{
			updateFailed(tr);
			// The purge flag is cleared before nacks go out.
			if (tr.isPurged())
				tr.clearPurge();
			sendAck(tr, nacks);
		}
		else
			sendAck(tr, acks);
	}

	private void updateFailed(AsyncRequest tr)
	{
		synchronized(mainqueue)
		{
			failed++;
			// Collapsed requests fail with this one. A request with 2 collapsed adds 3.
			failed += tr.getCollapsed();
		}
	}

	synchronized void incrementActiveCnt()
	{
		activethreads++;
	}

	synchronized void decrementActiveCnt()
	{
		activethreads--;
		// The close waiter is released only once, when the last active thread finishes after close
		// has been called.
		if ((activethreads == 0) && (waiter != null))
			waiter.decrement();
	}

	void sendAck(AsyncRequest tr, Pluggable[] list)
	{
		if (list == null)
		{
			Daedalus.text(67108864L, this.getClass().getName(), tr.getID(),
				    	    "{0}: no acknowledgment being sent", getName(), null);
			return;
		}
		WaitObject wcnt = new WaitObject();
		for (int i=0 ; i<list.length ; i++)
		{
			AckTask r = new AckTask(wcnt, tr, tr.getAckMsgs());
			enqueue(list[i], r);
			// Collapsed requests are acknowledged with the same wait object and pluggable.
			tr.enqueueCollapsed(wcnt, list[i]);
		}
		// This blocks the calling thread until every ack task has finished, since all of them
		// share one wait object.
		waitForCompletion(tr, wcnt);
	}
}
