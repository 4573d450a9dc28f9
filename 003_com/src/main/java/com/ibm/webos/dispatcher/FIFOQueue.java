package com.ibm.webos.dispatcher;

import java.util.LinkedList;

public class FIFOQueue
  extends LeafQueue
  implements QueueInterface
{
  protected LinkedList workQueue;

  public FIFOQueue()
  {
    super();
    workQueue = new LinkedList();
  }

  /**
   * Append an item to the end of the queue and wake
   * one waiting thread.
   */
  public void enqueue(Runnable item)
  {
    // lock is null until a DispatcherQueue sets it. Enqueueing before that throws
    // NullPointerException.
    synchronized (lock)
    {
      workQueue.addLast(item);
      // Must stay inside the lock, because setQueued calls notify on it.
      setQueued();
    }
  }

  /**
   * Insert an item at the front of the queue and wake
   * one waiting thread.
   */
  public void enqueueFirst(Runnable item)
  {
    synchronized (lock)
    {
      workQueue.addFirst(item);
      setQueued();
    }
  }

  /**
   * Removes and returns the head of the queue, or null
   * if the queue is empty.  Called with the lock held.
   */
  protected Object dequeueFirst()
  {
    // Called with the lock held, from LeafQueue.dequeue.
    Object object = null;

    if (workQueue.size() > 0)
    {
      object = workQueue.removeFirst();
    }

    return object;
  }
}
