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
 * AsyncHandler is the base class for all handlers which are asynchronous. AsyncHandler provides
 * the infrastructure necessary for all asynchronous commands. In particular,
 * it provides the thread pool (configurable by the user) for executing the
 * handler's main routine which is subclassed by the implementor. AsyncHandler provides
 * a collection of routines to take a request from its start to a final completion. 
 * Also, it helps provide support for the Stats interfaces. 
 * 
 * <P>
 * The configuration stanza of an AsyncHandler references the collaborating
 * pluggables through the keys source, presink, sink, ack and nack, and the
 * size of the thread pool through the key num-threads.
 * 
 * @see DaedalusHandler
 */
public abstract class AsyncHandler extends DaedalusHandler {
	
	/** The externally visible name of this handler */
	protected String externalName = "";
	
	// source pluggable and/or its configured name
	
	String sourcename;
	
	// sink pluggable(s) and/or its configured name(s)
	
	String[] sinknames;
	
	// ack pluggable(s) and/or its configured name(s)
	
	String[] acknames;
	
	String[] nacknames;
	
	// presink information and/or its configured name
	
	String presinkname;
	
	/**
	 * Requests with qpolicy 0 go here. Subclasses can replace the queue by overriding
	 * createFIFOQueue and getFIFOQueue.
	 */
	FIFOQueue fifoQueue; // queue for FIFO requests
	/**
	 * Requests with qpolicy 1 or 2 go here.
	 */
	private SequentialQueue sequencedQueue; // queue for sequenced requests

    // the main request queue...
	
	private DispatcherQueue mainqueue;
	
	// source and sink collaborating pluggables
	
	Pluggable source;
	
	/**
	 * Stays null when no sink key is configured. checkDispatching treats a null list as passing.
	 */
	Pluggable sinks[] = null;
	
	// ack collaborating pluggables
	
	Pluggable acks[];
	
	Pluggable nacks[];
	
	// presink collaborating pluggable
	
	Pluggable presink;
	
	// number of threads being used to process requests
	
	int numthreads = 10;
	
	// number of active threads
	
	int activethreads = 0;
	
	/**
	 * Guarded by the mainqueue lock, not by this object, in both updateFailed and getTaskStats.
	 */
	int failed = 0;			// number of failed requests
	
	/**
	 * The four timing counters are guarded by this object's lock. getStats resets them, so they
	 * only cover the time since the previous getStats call.
	 */
	long milliQueued = 0;	// milliseconds on the queue
	
	int numQueued = 0;		// entries queued
	
	long milliExecuted = 0; // milliseconds executing
	
	int numExecuted = 0;	// entries executed
	
	/**
	 * Set by close. It is decremented once the active thread count drops to zero.
	 */
	WaitObject waiter = null;	// close wait object
	
	/**
	 * These Class fields are filled on first use by doinit and then reused by every instance.
	 */
	static Class sourcePluggableClass;
	
	// configuration keys and associated configuration information
	
	/**
	 * set all configuration keys and their actions into the token table
	 * 
	 * @param table
	 *                   hashtable of configuration keys and values
	 */
	
	protected void setConfigTokens(Map table) {
		// handle base tokens
		super.setConfigTokens(table);
		table.put("source", new StringTokenData() {
			protected boolean setValue(String value) {
				sourcename = value;
				return true;
			}
		});
		table.put("presink", new StringTokenData() {
			protected boolean setValue(String value) {
				presinkname = value;
				return true;
			}
		});
		table.put("sink", new StringArrayTokenData() {
			protected boolean setValue(String[] value) {
				sinknames = value;
				return true;
			}
		});
		table.put("ack", new StringArrayTokenData() {
			protected boolean setValue(String[] value) {
				acknames = value;
				return true;
			}
		});
		table.put("nack", new StringArrayTokenData() {
			protected boolean setValue(String[] value) {
				nacknames = value;
				return true;
			}
		});
		table.put("num-threads", new IntTokenData() {
			protected boolean setValue(int num) {
				numthreads = num;
				return true;
			}
		});
	}
	
	/**
	 * child initializer. Records all configured configuration keys and ensures
	 * that the mandatory keys are found. Subclasses may override this to create
	 * subclass specific structures, but must call this initializer before doing
	 * so.
	 * 
	 * @param config
	 *                   the pluggable configuration associated with this
	 *                   instance
	 * @exception PluggableException
	 *                       thrown if there are configuration errors
	 */
	
	public void init(PluggableConfig config) throws PluggableException {
		
		// parent init
		super.init(config);
		
		// allocate space for config tokens
		Map table = new HashMap(11);
		// Each key's setter stores its parsed value into a field of this instance.
		setConfigTokens(table);
		boolean ok = verifyCompleteStanza(table);
		
		// verify stanza additions only if the stanza itself is complete
		if (ok) {
			// Pluggable lookup and thread start only run when every mandatory key is present.
			ok = doinit();
		}
		if (!ok) {
			// always abort
			throw new PluggableException(config, "failed initialization");
		}
	}
	/**
	 * The order matters. All pluggables and the thread count are validated before any queue or
	 * thread exists, so a failed init never starts threads. Returns false rather than throwing;
	 * init turns false into a PluggableException.
	 */
	protected boolean doinit() {
		
		// source pluggable is mandatory
		
		if (sourcename == null) {
			Daedalus.logConfigError("AsyncH01", IniFile.getIniFileInfo(this),
					"source");
			return false;
		}
		// The Class is looked up once and cached in the static field. A missing class surfaces as
		// NoClassDefFoundError.
		source = getConfiguredPluggable(sourcename,
				sourcePluggableClass == null
				? (sourcePluggableClass =
				classForName("com.ibm.webos.api.SourcePluggable"))
				: sourcePluggableClass);
		if (source == null)
			return false;
		
		// verify source dispatching
		
		if (!checkDispatching(new Pluggable[] {source}))
			return false;
		
		// retrieve presink pluggable (optional)
		
		if (presinkname != null) {
			presink = getConfiguredPluggable(presinkname,
					preSinkPluggableClass == null
					? (preSinkPluggableClass =
					classForName("com.ibm.webos.api.PreSinkPluggable"))
					: preSinkPluggableClass);
			if (presink == null)
				return false;
			
			// verify pluggable dispatching
			
			if (!checkDispatching(new Pluggable[] {presink}))
				return false;
		}
		
		// retrieve sink pluggables (optional)
		if (sinknames != null) {
			sinks = createList(sinknames,
					sinkPluggableClass == null
					? (sinkPluggableClass =
					classForName("com.ibm.webos.api.SinkPluggable"))
					: sinkPluggableClass);
			if (sinks == null)
				return false;
		}
		
		// verify pluggable dispatching
		if (!checkDispatching(sinks))
			return false;
		
		// retrieve ack pluggables (optional)
		
		if (acknames != null) {
			acks = createList(acknames,
					ackPluggableClass == null
					? (ackPluggableClass =
					classForName("com.ibm.webos.api.AckPluggable"))
					: ackPluggableClass);
			if (acks == null)
				return false;
		}
		
		// verify ack pluggable dispatching
		
		if (!checkDispatching(acks))
			return false;
		
		// retrieve nack pluggables (optional)
		
		if (nacknames != null) {
			// Nack pluggables must implement the same AckPluggable class as ack pluggables, so
			// they share ackPluggableClass.
			nacks = createList(nacknames,
					ackPluggableClass == null
					? (ackPluggableClass =
					classForName("com.ibm.webos.api.AckPluggable"))
					: ackPluggableClass);
			if (nacks == null)
				return false;
		}
		
		// verify nack pluggable dispatching
		
		if (!checkDispatching(nacks))
			return false;
		
		// validate thread count
		
		if (numthreads <= 0) {
			// Zero or negative counts are rejected, e.g. num-threads=0, because no thread would
			// ever drain the queue.
			Daedalus.logConfigError("DD01", new Object[] {IniFile
					.getIniFileInfo(this), Integer.toString(numthreads),
			"num-threads"});
			return false;
		}
		
		// create the queues
		
		createFIFOQueue();
		sequencedQueue = new SequentialQueue();
		// getFIFOQueue is called after createFIFOQueue, so an overriding subclass supplies its own
		// queue here.
		QueueManagerInterface[] queues =
			new QueueManagerInterface[] {getFIFOQueue(), sequencedQueue};
		
		// start up all threads
		String id = FileUtil.makeValidFilename(getName());
		// The threads take requests from the FIFO and sequenced queues in round-robin order.
		mainqueue =
			new DispatcherQueue(new RoundRobinQueue(queues), this);
		// The thread index is prepended to the filename-safe handler name, e.g. index 3 and name
		// "h" give "3h".
		for (int i = 0; i < numthreads; ++i) {
			AsyncThread thread = new AsyncThread(this,
					getDaedalus().getHashdir(), i + id, mainqueue);
			thread.start();
		}
		return true;
	}
	
	protected void createFIFOQueue() {
		fifoQueue = new FIFOQueue();
	}
	
	protected FIFOQueue getFIFOQueue() {
		return fifoQueue;
	}
	
	/**
	 * create a pluggable array
	 * 
	 * @param array
	 *                   array of pluggable names
	 * @param pluggableClass
	 *                   class the pluggables must implement
	 * @return Pluggable[] array of pluggables, or null if one is not found
	 */
	
	public Pluggable[] createList(String[] array,
			Class pluggableClass) {
		// Stops at the first name that cannot be resolved and returns null, discarding any
		// pluggables already found.
		Pluggable pls[] = new Pluggable[array.length];
		for (int i = 0; i < array.length; ++i) {
			pls[i] = getConfiguredPluggable(array[i],
					pluggableClass);
			if (pls[i] == null)
				return null;
		}
		return pls;
	}
	
	/**
	 * retrieve the pluggable associated with a name, and issue message if this
	 * fails
	 * 
	 * @param name
	 *                   name of configured pluggable to retrieve
	 * @param pluggableClass
	 * @return Pluggable found pluggable or null if not found
	 */
	
	protected Pluggable getConfiguredPluggable(String name,
			Class pluggableClass) {
		// Returns null both when no pluggable matches and when the lookup throws. The config error
		// is logged only in the first case.
		Pluggable pluggable = null;
		try {
			pluggable = getPluggableContext().getPluggable(name,
					pluggableClass);
			if (pluggable == null)
				Daedalus.logConfigError("AsyncH03", new Object[] {
						IniFile.getIniFileInfo(this), pluggableClass.getName(),
						name});
		} catch (PluggableException e) {
			DaemonPluggableWrap.handlePluggableException(e);
		}
		return pluggable;
	}
	
	/**
	 * ensure that all pluggables passed in are dispatchable
	 * 
	 * @param pluggables
	 *                   list of pluggables to check
	 * @return boolean true if all are dispatching
	 */
	
	protected boolean checkDispatching(Pluggable[] pluggables) {
		// An absent optional pluggable list counts as valid.
		if (pluggables == null)
			return true;
		// verify that all array pluggables use dispatching
		boolean noerror = true;
		// Every pluggable is checked, so each non-dispatching one is logged before false is
		// returned.
		for (int i = 0; i < pluggables.length; ++i) {
			if (!(pluggables[i] instanceof SelfDispatching) &&
					!(pluggables[i] instanceof SystemDispatching)) {
				Daedalus.logConfigError("AsyncH02", new Object[] {
						IniFile.getIniFileInfo(this),
						pluggables[i].getPluggableConfig().getName()});
				noerror = false;
			}
		}
		return noerror;
	}
	
	/**
	 * enqueue task to pluggable
	 * 
	 * @param pluggable
	 *                   pluggable to use dispatching to
	 * @param task
	 *                   dispatching task
	 */
	
	protected void enqueue(Pluggable pluggable, Task task) {
		try {
			getPluggableContext().enqueue(pluggable, task);
		} catch (DispatchingException e) {
			// A dispatch failure does not propagate. The task is marked with a final error
			// instead, so whoever waits on it still sees completion.
			Daedalus.text(4L, getClass().getName(), task.getID(),
					"Error dispatching to {0}: {1}",
					pluggable.getPluggableConfig().getName(), e.toString());
			task.setFinalError(e.toString());
		}
	}
	
	/**
	 * Return an indication that this handler wants to use the full name of the
	 * plugin for communication.
	 * 
	 * @return boolean indication that this handler is using absolute commands
	 */
	
	public boolean makeAbsolute() {
		return true;
	}
	
	/**
	 * return an AsyncStats object, which contains the current statistics for
	 * this Asynchronous handler
	 * 
	 * @return AsyncStats
	 */
	
	public Stats getStats() {
		// Fills the base task statistics first, then copies and resets the timing counters.
		AsyncStats stats = new AsyncStats(getName());
		
		// base information
		
		getTaskStats(stats);
		
		// async timing
		synchronized (this) {
			// Reading and resetting happen under the same lock as updateQueueTime and
			// updateExecuteTime, so no update falls between the copy and the reset. Example: three
			// entries queued for 300 ms in total give an average of 100 ms for the interval.
			stats.milliQueued = milliQueued;
			stats.numQueued = numQueued;
			stats.milliExecuted = milliExecuted;
			stats.numExecuted = numExecuted;
			
			// reset counters
			milliQueued = 0;
			numQueued = 0;
			milliExecuted = 0;
			numExecuted = 0;
		}
		
		// type
		
		stats.type = externalName;
		
		return stats;
	}
	
	/**
	 * updated the queue time
	 * 
	 * @param millis
	 *                   milliseconds waiting on queue for this entry
	 */
	
	protected synchronized void updateQueueTime(long millis) {
		milliQueued += millis;
		++numQueued;
	}
	
	/**
	 * updated the execute time
	 * 
	 * @param millis
	 *                   milliseconds executing
	 */
	
	protected synchronized void updateExecuteTime(long millis) {
		milliExecuted += millis;
		++numExecuted;
	}
	
	/**
	 * fill TaskStats entry with current information
	 * 
	 * @param stats
	 *                   TaskStats object to place statistics into
	 * @return boolean true if successful
	 */
	
	public boolean getTaskStats(TaskStats stats) {
		DispatcherStats dstats;
		// failed is read under the mainqueue lock, matching updateFailed.
		synchronized (mainqueue) {
			dstats = mainqueue.getDispatcherStats();
			stats.failed = failed;
		}
		
		// main dispatching statistics
		
		stats.totalActive = dstats.totalActive;
		stats.totalAdded = dstats.totalAdded;
		stats.totalQueued = dstats.totalQueued;
		
		// fill in rest of information
		
		stats.numthreads = numthreads;
		
		return true;
	}
	
	/**
	 * shutdown daedalus handler
	 * 
	 * @param waiter
	 *                   object tied to close operation
	 */
	
	public void close(WaitObject waiter) {
		// The waiter is incremented here and decremented by decrementActiveCnt when the last
		// active thread finishes. waiter must not be null.
		this.waiter = waiter;
		this.waiter.increment();
		mainqueue.close();
	}
	
	/**
	 * Process a Handler service request for an AsyncHandler. An asynchronous
	 * handler does not complete the request now, it queues it to a thread queue
	 * for further processing. If the system is quiesced, then a warning is
	 * issued.
	 * 
	 * @param request
	 *                   Request being executed.
	 */
	
	public void execute(DaedalusRequest request) {
		request.setWarning("M1102", new Object[] {externalName});
		boolean result = getDaedalus().saveDaedalusRequest(
				request.getRequestID(), getName(), request.getOrigCommand());
		// A save failure only adds a warning; the request is still queued.
		if (!result) {
			// the request could not be saved, add warning
			request.setWarning("M2104", null);
		}
		
		// if we are quiesced, return an appropriate signal
		
		if (getDaedalus().isQuiescent()) {
			// A quiesced system still accepts and queues the request, only with a warning.
			request.setWarning("M2110", null);
		}
		
		// complete request up to queueing
		
		request.setResponseStatus(202);
		request.setSyncResponse();
		
		// enqueue the request
		
		do_enqueue((AsyncRequest)request);
	}
	
	/**
	 * Processes a ReserveHandler re-queue of a request.
	 * 
	 * @param origCommand -
	 *                   the original text of the command
	 * @param requestID -
	 *                   the assigned request ID
	 */
	
	public void requeue(String origCommand, int requestID) {
		
		// Redo the processing to set up the request.
		
		AsyncRequest request = createAsyncRequest(origCommand, requestID);
		// The command is reparsed because only its text and ID were kept.
		request.processCommand();
		
		// Check the error status. If we are OK, proceed.
		// Otherwise, complete the request and remove the entry.
		
		if (request.isError()) {
			// The request was never added by do_enqueue, so it is completed and its saved entry
			// removed without calling removeRequest.
			doComplete(request);
			getDaedalus().removeDaedalusRequest(requestID);
		} else {
			
			// Issue the async request.
			
			do_enqueue(request);
		}
	}
	
	/**
	 * Creates an instance of the AsyncRequest that is suitable for the handler.
	 * It is used when a request is re-queued.
	 * 
	 * @param origCommand -
	 *                   the original text of the command
	 * @param requestID -
	 *                   the assigned request ID
	 * @return AsyncRequest the newly created request to handle the command
	 */
	
	protected abstract AsyncRequest createAsyncRequest(String origCommand,
			int requestID);
	
	/**
	 * Request is registered, enqueued to the thread queue matching its
	 * qpolicy, and then background processing will continue.
	 * 
	 * @param request
	 *                   request data
	 */
	
	protected final void do_enqueue(AsyncRequest request) {
		
		// place on the list of current requests
		
		getDaedalus().addRequest(request);
		
		// start queue time
		
		request.startTime = System.currentTimeMillis();
		
		// enqueue processing based on qpolicy
		
		switch (request.getQpolicy()) {
		// A qpolicy outside 0 to 2 throws after addRequest has already registered the request.
		case 0:
			getFIFOQueue().enqueue(request);
			break;
		case 1:
		case 2:
			sequencedQueue.enqueue(request);
			break;
		default:
			throw new IllegalStateException("Found invalid qpolicy=" +
					request.getQpolicy());
		}
	}
	
	/**
	 * method which starts the request going
	 * 
	 * @param request
	 *                   request being executed
	 */
	
	public final void run(AsyncRequest request) {
		
		// stop queue time
		
		updateQueueTime(System.currentTimeMillis() - request.startTime);
		
		// acquire our associated hash file with this request
		
		request.setHashtable(((AsyncThread)Thread.currentThread())
				.getHashFile());
		
		// check for request which have been purged
		
		if (request.isPurged()) {
			// A purged request is completed without running main, and no execute time is recorded
			// for it.
			complete(request);
		} else {
			// set busy time into the response
			
			request.startTime = System.currentTimeMillis();
			
			// run the main routine of this handler
			
			try {
				// main must complete the request itself. Only when it throws does run complete it
				// here, after marking the error.
				main(request);
			} catch (Throwable ex) {
				request.setError("M9151", new Object[] {
						ex.toString()
						});
				Daedalus.exception(request.getID(), ex);
				complete(request);
			}
			
			// stop busy time
			
			updateExecuteTime(System.currentTimeMillis() - request.startTime);
		}
	}
	
	/**
	 * the main method to perform this command. Responsibility of this this
	 * routine is to go to source and/or sink or any other relavent pluggables
	 * to perform the requested action. Ack pluggables must be invoked at the
	 * end, either by calling this classes complete method or doing it directly.
	 * 
	 * @param request
	 *                   request being processed
	 */
	
	protected abstract void main(AsyncRequest request);
	
	/**
	 * Cached on first use by doinit; nacks reuse ackPluggableClass.
	 */
	static Class preSinkPluggableClass;
	static Class sinkPluggableClass;
	static Class ackPluggableClass;
	
	/**
	 * overridable method to place priority information into the Task Object.
	 * The default does nothing.
	 * 
	 * @param task
	 *                   PluggableTask object to set priority data into
	 */
	
	protected void setSinkPriority(Task task) {
	}
	
	/**
	 * method to perform any pre-sink processing, and/or dispatching to the
	 * pluggable sink(s). Without a presink the data is written directly to
	 * the sinks.
	 * 
	 * @param waiter
	 *                   wait object associated with dispatching
	 * @param id
	 *                   request identifier
	 * @param pairs
	 *                   pre-set attribute pairs for destination. may be null
	 * @param data
	 *                   data object to be provided to pluggable
	 * @param request
	 *                   request information which may aid dispatching
	 */
	
	public void handlePreSink(WaitObject waiter, String id, DataInterface pairs,
			DataInterface data, AsyncRequest request) {
		// Without a presink, the data goes straight to the sinks on the calling thread.
		if (presink == null)
			writeDataToSinks(waiter, id, pairs, data, request);
		else {
			PreSinkTask task =
				new PreSinkTask(waiter, id, pairs, data, request);
			setSinkPriority(task);
			enqueue(presink, task);
		}
	}
	
	/**
	 * do the sink writes. the default behavior of this routine is to write
	 * data to each of the configured sinks.
	 * 
	 * @param waiter
	 *                   wait object associated with overall dispatching
	 * @param id
	 *                   request identifier
	 * @param pairs
	 *                   pre-set attribute pairs for sink routing
	 * @param data
	 *                   data object delivered to sink
	 * @param request
	 *                   request information which may aid dispatching
	 */
	
	protected void writeDataToSinks(WaitObject waiter, String id,
			DataInterface pairs, DataInterface data, AsyncRequest request) {
		// Each sink gets its own task, and all the tasks share the caller's waiter.
		if (sinks == null)
			return;
		for (int i = 0; i < sinks.length; ++i) {
			AllWriteTask task =
				new AllWriteTask(waiter, id, pairs, data, request);
			setSinkPriority(task);
			enqueue(sinks[i], task);
		}
	}
	
	/**
	 * holds the caller thread until the conditions of this wait object are
	 * satisfied
	 * 
	 * @param request
	 *                   request information
	 * @param waiter
	 *                   wait object associated to this waiting
	 * @return boolean true is request was a success
	 */
	
	public boolean waitForCompletion(AsyncRequest request, WaitObject waiter) {
		// Blocks the calling worker thread. The result reflects only the request's error flag
		// after the wait.
		request.startWaiting(waiter);
		waiter.waitForCompletion();
		request.stopWaiting();
		if (request.isError())
			return false;
		return true;
	}
	
	/**
	 * complete the request. this perform acknowledgements (ack pluggables) and
	 * also return the request to completion.
	 * 
	 * @param request
	 *                   request being completed.
	 */
	
	public void complete(AsyncRequest request) {
		// The state is set before acknowledgements are sent.
		request.setState(6);
		doComplete(request);
		
		// remove the request from the daedalus-wide queue
		
		getDaedalus().removeRequest(request);
		// Collapsed entries are removed after the request leaves the daedalus-wide list.
		request.removeCollapsed();
	}
	
	/**
	 * Sends acks and clears references but neither changes state nor removes the request from any
	 * list, which is what requeue needs.
	 */
	private void doComplete(AsyncRequest request) {
		// send acknowledgements
		
		sendAck(request);
		
		// log some information that completion has occurred
		
		Daedalus.text(67108864L, getClass().getName(), request.getID(),
				"{0}: finished with request", getName(), null);
		
		// clear any references that this request has created
		
		request.clearRefs();
	}
	
	/**
	 * perform all acknowledgements for this request
	 * 
	 * @param request
	 *                   request to acknowledge
	 */
	
	void sendAck(AsyncRequest request) {
		if (request.isError()) {
			// Counted before the nacks are sent, so getTaskStats may show the failure before
			// acknowledgement finishes.
			updateFailed(request);
			if (request.isPurged()) {
				// The purge flag is cleared only on the error path. On success it is left as is.
				request.clearPurge();
			}
			sendAck(request, nacks);
		} else {
			// remember, don't mess with purged...
			sendAck(request, acks);
		}
	}
	
	private void updateFailed(AsyncRequest request) {
		synchronized (mainqueue) {
			// Adds one for this request plus one for each collapsed request, e.g. two collapsed
			// requests add three.
			++failed;
			// also count the collapsed requests
			failed += request.getCollapsed();
		}
	}
	
	/**
	 * activethreads is guarded by this object's lock, which is separate from the mainqueue lock
	 * used for failed.
	 */
	synchronized void incrementActiveCnt() {
		++activethreads;
	}
	
	synchronized void decrementActiveCnt() {
		--activethreads;
		// The close waiter is released only when the count reaches exactly zero after close has
		// set it.
		if (activethreads == 0 && waiter != null)
			waiter.decrement();
	}
	
	/**
	 * @param request
	 *                   AsyncRequest being acked
	 * @param acks
	 *                   ack pluggables to write data to
	 * 
	 *                   Acknowledge a request by delivering data to the ack
	 *                   pluggables
	 */
	
	void sendAck(AsyncRequest request, Pluggable[] acks) {
		
		// return if there is no ack
		
		if (acks == null) {
			// log some information
			
			Daedalus.text(67108864L, getClass().getName(), request.getID(),
					"{0}: no acknowledgment being sent", getName(), null);
		} else {
			
			// dispatch each ack to all ack pluggables
			
			WaitObject waiter = new WaitObject();
			// One AckTask per ack pluggable, all sharing one local waiter. That waiter shadows the
			// field used by close.
			for (int j = 0; j < acks.length; ++j) {
				AckTask task =
					new AckTask(waiter, request, request.getAckMsgs());
				enqueue(acks[j], task);
				// Collapsed requests are also registered against the same waiter and pluggable, so
				// the wait below covers them.
				request.enqueueCollapsed(waiter, acks[j]);
			}
			
			// wait for acknowledgment to finish
			
			waitForCompletion(request, waiter);
		}
	}
	
	/**
	 * return the Class object for a class name. This converts a
	 * ClassNotFoundException to NoClassDefFoundError
	 */
	
	static Class classForName(String name) {
		// Lets the static field initializers in doinit use this without a checked exception.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
