package com.ibm.webos.dispatcher;

public abstract class LeafQueue
  implements QueueManagerInterface
{
  protected Object lock;
  protected long totalAdded = 0;      /* Total number of items added to this queue */
  protected int totalQueued = 0;      /* Current number of items on this queue */
  protected int totalActive = 0;      /* Current number of threads currently working on this queue */

  public LeafQueue()
  {
  }

  /**
   * Can be set only once, so the lock cannot change under waiting threads.
   */
  public void setLockObject(Object object)
  {
    if (lock != null)
    {
      throw new IllegalStateException("Attempting to set the lock object when it has already been set");
    }

    lock = object;
  }

  /**
   * Takes the next item from this queue under the lock and
   * stores it in the given RunnableItem.  Returns false if
   * the queue is empty.
   */
  public boolean dequeue(RunnableItem item)
  {
    boolean gotone = false;

    synchronized (lock)
    {
      Object object = dequeueFirst();

      if (object != null)
      {
        item.object = object;
        // Records the leaf that gave the item, so RunnableItem.run comes back here even when the
        // item was taken through a PriorityQueue.
        item.queue = this;
        setDequeued();
        gotone = true;
      }
    }

    return gotone;
  }

  protected abstract Object dequeueFirst();

  /**
   * Called from RunnableItem to actually perform the item.
   * This method is called with no locks held.  But the
   * 'queue' associated with the item must re-acquire the
   * lock and call setComplete before returning
   */
  public void process(Object object)
  {
    try
    {
      ((Runnable)object).run();
    }
    finally
    {
      synchronized (lock)
      {
        setComplete(object);
      }
    }
  }

  protected void setQueued()
  {
    totalAdded++;
    totalQueued++;
    // One item was added, so waking one waiting thread is enough. The caller must hold lock.
    lock.notify();
  }

  protected void setDequeued()
  {
    // The item moves from the queued count to the active count.
    totalQueued--;
    totalActive++;
  }

  protected void setComplete(Object object)
  {
    totalActive--;
  }

  public void getDispatcherStats(DispatcherStats stats)
  {
    stats.updateStats(totalAdded, totalQueued, totalActive);
  }

}
