/*
 * Rotates among sub-queues: each dequeue starts at the queue after the one last served and wraps
 * around, so one busy queue cannot starve the others.
 */
package com.ibm.webos.dispatcher;

public class RoundRobinQueue extends PriorityQueue
{
  protected int next = 0;

  public RoundRobinQueue(QueueManagerInterface[] queues)
  {
    super(queues);
  }

  public boolean dequeue(RunnableItem item)
  {
    // next reaches queues.length after the last queue was served, so the scan starts again at
    // zero.
    if (next == queues.length)
    {
      next = 0;
    }

    for (int i=next; i < queues.length; i++)
    {
      if (queues[i].dequeue(item))
      {
        next = i + 1;
        return true;
      }
    }

    for (int i=0; i < next; i++)
    {
      if (queues[i].dequeue(item))
      {
        next = i + 1;
        return true;
      }
    }

    return false;
  }
}
