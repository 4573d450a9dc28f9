package com.ibm.webos.dispatcher;

import com.ibm.webos.util.LogInterface;

public final class DispatcherQueue
{
  /**
   * Protected fields
   */
  protected QueueManagerInterface queue;
  protected boolean closed;
  protected LogInterface logger;

  /**
   * Makes this object the queue's lock, so the queue's notify wakes threads waiting in get(). A
   * queue accepts a lock only once, so it can serve one DispatcherQueue.
   */
  public DispatcherQueue(QueueManagerInterface queue, LogInterface logger)
  {
    closed = false;
    this.logger = logger;
    this.queue = queue;
    queue.setLockObject(this);
  }

  /**
   * Thread names put the index before namebase: "Work" with 2 threads gives "0Work" and "1Work".
   */
  public void start(String namebase, int numthreads)
  {
    for (int i=0; i < numthreads; i++)
    {
      DispatcherThread thread;
      thread = new DispatcherThread(Integer.toString(i) + namebase, this);
      thread.start();
    }
  }

  /**
   * Loops until close(). The item runs outside the lock because get() has already returned.
   * Interrupts and throwables are logged and the loop goes on.
   */
  public void process(RunnableItem item)
  {
    boolean gotone;

    while (isActive())
    {
      try
      {
        gotone = get(item);
        if (gotone)
          item.run();
      }
      catch (InterruptedException e)
      {
        logger.text(256L, this.getClass().getName(),
          "Interrupt", e.toString(), null);
      }
      catch (Throwable e)
      {
        handleThrowable(e);
      }
    }
  }

  public boolean isActive()
  {
    return !closed;
  }

  public synchronized void close()
  {
    closed = true;
    // Wakes every waiter in get() so each sees closed and returns false.
    notifyAll();
  }

  // Waits until the queue hands out the next item.  Returns
  // false only once the queue has been closed.
  private synchronized boolean get(RunnableItem item) throws InterruptedException
  {
    boolean gotone = false;

    while (isActive())
    {
      gotone = queue.dequeue(item);

      if (gotone)
      {
        break;
      }

      // Woken by the queue's notify on enqueue, or by close().
      wait();
    }

    return gotone;
  }

  /**
   * Logs information about the process/run throwable.
   */
  public void handleThrowable(Throwable e)
  {
    logger.message(132L, this.getClass().getName(),
      "Exception", DispatcherLog.EXCEPT, null, DispatcherLog.MsgFile);

    logger.exception(132L, this.getClass().getName(),
                      "Exception", e);
  }

  public DispatcherStats getDispatcherStats()
  {
    DispatcherStats stats = new DispatcherStats();

    /* The queue can be active with queue insertions - so call this while holding the lock */
    synchronized (this) {
      queue.getDispatcherStats(stats);
    }
    return stats;
  }
}
