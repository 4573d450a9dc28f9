/*
 * Combines several queues into one strict-priority queue. Dequeue tries them in array order and
 * takes from the first one that has work, so a later queue is served only when every earlier one
 * is empty. All sub-queues get the same lock object, and stats are summed across them.
 */
package com.ibm.webos.dispatcher;

public class PriorityQueue implements QueueManagerInterface
{
  protected QueueManagerInterface[] queues;

  public PriorityQueue(QueueManagerInterface[] queues)
  {
    this.queues = queues;
  }

  public void setLockObject(Object object)
  {
    for (int i=0; i < queues.length; i++)
    {
      queues[i].setLockObject(object);
    }
  }

  public boolean dequeue(RunnableItem item)
  {
    for (int i=0; i < queues.length; i++)
    {
      if (queues[i].dequeue(item))
      {
        return true;
      }
    }

    return false;
  }

  public void process(Object object)
  {
    // Items dequeued through here record the leaf queue they came from, so RunnableItem calls
    // process on that leaf queue instead of on this one.
    throw new IllegalStateException("Trying to process within a queue which cannot process");
  }

  public void getDispatcherStats(DispatcherStats stats)
  {
    for (int i=0; i < queues.length; i++)
    {
      queues[i].getDispatcherStats(stats);
    }
  }
}
