package com.ibm.webos.dispatcher;

/**
 * LeafQueue for use by DispatcherQueue to hold RunnableItems to be processed. <p>
 */

public abstract class LeafQueue
  implements QueueManagerInterface   // implements all queue interface methods
{
  // extended classes must provide this object for synchronization
  protected Object lock;

  /** total Runnables ever placed in queue*/
  protected long totalAdded = 0;
  /** total Runnables currently in queue (waiting)*/
  protected int totalQueued = 0;
  /** total dispatcher threads currently processing runnables*/
  protected int totalActive = 0;

  /**
   * Set the object used for synchronization on this leaf queue. <p>
   *
   * @param obj Object to be used on synchronization (always the dispatcher queue).
   */
  public void
    setLockObject(Object obj)
  {
    // The lock can be set only once; a second owner gets IllegalStateException.
    if (lock != null)
        throw new IllegalStateException("Attempting to set the lock object when it has already been set");

    lock = obj;
  }

   /**
   * Removes the next queued object and stores it, together with this queue,
   * in the given item so that it can be run. <p>
   *
   * @param item RunnableItem to fill in with the next object and its queue
   * @return true if an obj can be gotten immediately
   */
  public boolean
    dequeue(RunnableItem item)
  {
      // Reentrant when called from DispatcherQueue.get(), which already holds this monitor.
      synchronized (lock)
      {
	  Object next = dequeueFirst();

	  if (next != null)
          {
	      item.object   = next;
              item.queue    = this;

              // Moves one count from queued to active; setComplete later takes it off active.
              setDequeued();
              return true;
	  }

	  return false;
      }
  }

   /**
   * System specific leaf dequeue. <p>
   * Removes the first object and returns it, or null if there is none.
   *
   * @return object to be processed next
   */
    protected abstract Object 
      dequeueFirst();

  /**
   * Process the obj as a runnable, and call setComplete upon completion.
   */
  public void
    process(Object obj)
  {
    try
    {
      ((Runnable) obj).run();
    }
    finally
    {
      // run() executes outside the lock so other threads can dequeue meanwhile; only the count
      // update is locked.
      synchronized (lock)
      {
	  setComplete(obj);
      }
    }
  }

  /**
   * Updates total counts and wakes one waiting thread.<p>
   */
  protected void 
    setQueued()
  {
      // Callers must hold lock, since notify() without its monitor throws
      // IllegalMonitorStateException.
      totalAdded++;
      totalQueued++;
      lock.notify();
  }

  /**
   * Currently just updates total counts.<p>
   */
  protected void 
    setDequeued()
  {
      totalQueued--;
      totalActive++;
  }

  /**
   * Currently just updates total counts.<p>
   */
  protected void
    setComplete(Object object)
  {
      totalActive--;
  }

  /**
   * Extracts and fills in the current values of the queues into the dispatcher stats object.<p>
   */
  public void getDispatcherStats(DispatcherStats d)
  {
      // Reads without locking; DispatcherQueue calls this while holding the lock.
      d.updateStats(totalAdded, totalQueued, totalActive);
  }
}
