package com.ibm.webos.dispatcher;

import com.ibm.webos.util.LogInterface;

// final as class is not subclassable ...
/**
 * Dispatch class for reuse of threads. <p>
 *
 * This uses the QueueManagerInterface for storage of runnable objects. <p>
 *
 * Thread safety comes from synchronizing on the DispatcherQueue, which is
 * also handed to the queue manager as its lock object. <p>
 */

public final class DispatcherQueue
{
  // log used for writing messages
  protected LogInterface logger;

  // queue manager - provides methods to add and get runnable objects
  protected QueueManagerInterface queue;

  // signals dispatcher to shutdown
  protected boolean closed = false;

  /**
   * Constructor requires a log for reporting messages and
   * a QueueManager for storage of runnable objects. <p>
   *
   * @param queue Interface to runnable object storage
   * @param logger Interface to logging object to use to log messages
   */
  public DispatcherQueue(QueueManagerInterface queue,
			 LogInterface logger)
  {
      // Only the queue manager is touched by other methods; the logger is used for interrupts and
      // for throwables escaping a run.
      this.logger = logger;
      // The queue manager then synchronizes on this object, so get(), close() and its own notify()
      // all share one monitor. A LeafQueue accepts its lock only once, so it can back only one
      // DispatcherQueue.
      this.queue = queue;
      // set the object to synchronize on (for the dispatcher queue)
      queue.setLockObject(this);
  }

  /**
   * Starts driving the specified dispatcher queue with given number of threads. <p>
   *
   * The method should only be called once for a dispatcher queue (although this
   * is not enforced).  This method spawns new threads to perform the work. <p>
   *
   * @param name Name of the threads to be created
   * @param numthreads number of dispatcher threads to drive dispatcher queue. <p>
   */
  public void
    start(String name, int numthreads)
  {
    // Thread names are the index prefixed to name, e.g. "0disp", "1disp". A numthreads of zero or
    // less starts no threads.
    for (int i=0; i<numthreads; i++)
        new DispatcherThread(i+name, this).start();
  }

  /**
   * Repeatedly fetches queued work into the given item and runs it
   * until the dispatcher is closed.
   *
   * @param item The RunnableItem to fill and run
   */
  public void
    process(RunnableItem item)
  {
    while (isActive())
    {
	try
	{
	    // get() returns false only once the queue is closed, so nothing runs after close and the
	    // loop ends.
	    if (get(item))
		item.run();
	}
	catch (InterruptedException e)
	{
	    // An interrupt does not end the thread; it is logged and the loop tries again.
	    logger.text(256L, getClass().getName(),
			"Interrupt", e.toString(), null);
	}

	// make sure we don't die from an uncaught exception
	catch (Throwable e)
	{
	    // Errors as well as exceptions land here, so one failing item never ends a dispatcher
	    // thread.
	    handleThrowable(e);
	}
    }
  }

  /**
   * Returns true if dispatcher is active.
   * @return boolean of true if active
   */
  public boolean
    isActive()
  {
    return !closed;
  }

  /**
   * Closes the dispatcher queue.  Notifies any threads waiting. 
   */
  public synchronized void close()
  {
      closed = true;

      // signal to any threads waiting that the queue is closed
      notifyAll();
  }

  /**
   * Waits for a dispatcher item to be available.  If the queue is empty,
   * we wait on the dispatcher queue for another item. <p>
   *
   * We want to wait on the dispatcher queue so that we can have synchronized
   * access to the queue drivers. <p>
   *
   * @return True if we got an item.
   */
  private synchronized boolean 
    get(RunnableItem item) throws InterruptedException 
  {
    // Wait until the queue is not empty, process one item, 
    // and then go back to the top of the loop
    while (isActive()) {
	// Called while holding this monitor; the queue's notify() on enqueue wakes exactly one waiting
	// thread here.
	if (queue.dequeue(item))
	    return true;

	// wait until an item is queued or the queue is closed
	wait();
    }

    // Reached only after close(), whose notifyAll() releases every waiting thread.
    return false;
 }

  /**
   * Specific method for handling exceptions thrown while executing dispatcher item.
   * Implementation may be overridden do providing specific functionality.<p>
   *
   * @param e throwable That is thrown.
   */
  public void handleThrowable(Throwable e)
  {
      logger.message(132L, getClass().getName(),
		     "Exception", "EXCEPT", null,
		     "com_ibm_webos_dispatcher_DispatcherLog");
      logger.exception(132L, getClass().getName(),
		       "Exception", e);
  }

  /**
   * Return dispatcher stats.
   * @return DispatcherStats object containing queue size
   * information and other stats
   */
  public DispatcherStats getDispatcherStats()
  {
    DispatcherStats d = new DispatcherStats();
    // Taken under the dispatcher lock so the added, queued and active counts come from one moment.
    synchronized (this)
    {
	queue.getDispatcherStats(d);
    }

    return d;
  }
}
