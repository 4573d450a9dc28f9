/*
 * FIFO queue that gives sequential items exclusive use of the queue. Parallel items may run
 * together, but a sequential item is released only once no parallel item is outstanding, and
 * nothing else is released while it runs. Items that cannot be released yet wait in workList in
 * arrival order. When an item finishes, setComplete runs under the lock and uses checkWork to
 * release the next batch. Every enqueued item must implement QpolicyInterface, otherwise the cast
 * fails.
 */
package com.ibm.webos.dispatcher;

import java.util.LinkedList;

public class SequentialQueue extends FIFOQueue
{
  /**
   * Items held back under the policy rules, in arrival order; only checkWork moves them to the run
   * queue.
   */
  LinkedList workList;
  /**
   * Parallel items released to the run queue and not yet completed, whether still queued or
   * running.
   */
  int parallelCount;
  boolean sequentialRunning;

  public SequentialQueue()
  {
    super();
    workList = new LinkedList();
    parallelCount = 0;
    sequentialRunning = false;
  }

  public void enqueueFirst(Runnable object)
  {
    throw new IllegalStateException("SequentialQueue does not support enqueueFirst");
  }

  public void enqueue(Runnable object)
  {
    int qpolicy = ((QpolicyInterface) object).getQpolicy();

    synchronized (lock)
    {
      switch (qpolicy)
      {
        case QpolicyInterface.PolicyParallel:
        {
          // A parallel item also waits while anything is held back, so it cannot overtake a
          // sequential item that is already waiting.
          if ((!sequentialRunning) && (workList.size() == 0))
          {
            super.enqueue(object);
            parallelCount++;
          }
          else
          {
            workList.addLast(object);
          }
        } break;
        case QpolicyInterface.PolicySequential:
        {
          // A sequential item is released only when no parallel item is outstanding and no other
          // sequential item is running.
          if ((!sequentialRunning) && (parallelCount == 0))
          {
            super.enqueue(object);
            sequentialRunning = true;
          }
          else
          {
            workList.addLast(object);
          }
        } break;
        default:
        {
          throw new IllegalStateException("Found invalid qpolicy=" + qpolicy);
        }
      }
    }
  }

  protected void setComplete(Object object)
  {
    super.setComplete(object);
    switch (((QpolicyInterface)object).getQpolicy())
    {
      case QpolicyInterface.PolicyParallel:
      {
        if (sequentialRunning)
        {
          throw new IllegalStateException("Dequeueing parallel when running sequential");
        }
        if (parallelCount <= 0)
        {
          throw new IllegalStateException("Dequeueing parallel when parallel count(" +
                                          parallelCount +
                                          ") is not positive");
        }
        parallelCount--;
        // Held-back work is released only when the last outstanding parallel item finishes,
        // because the head of workList may be a sequential item that needs the queue to itself.
        if (parallelCount == 0)
        {
          checkWork();
        }
      } break;
      case QpolicyInterface.PolicySequential:
      {
        if (!sequentialRunning)
        {
          throw new IllegalStateException("Dequeueing sequential when not running sequential");
        }
        if (parallelCount != 0)
        {
          throw new IllegalStateException("Dequeueing sequential when parallel count is not zero");
        }
        sequentialRunning = false;
        checkWork();
      } break;
    }
  }

  // Moves waiting work onto the run queue: either one sequential
  // item or the leading run of parallel items.
  private void checkWork()
  {
    if (workList.size() == 0)
      return;

    QpolicyInterface first = (QpolicyInterface) workList.removeFirst();
    switch (first.getQpolicy())
    {
      case QpolicyInterface.PolicyParallel:
      {
        super.enqueue((Runnable) first);
        parallelCount++;
        // Example: workList P1, P2, S, P3 releases P1 and P2, stops at S, and leaves S, P3
        // waiting.
        while (workList.size() != 0)
        {
          QpolicyInterface next = (QpolicyInterface) workList.getFirst();
          if (next.getQpolicy() == QpolicyInterface.PolicyParallel)
          {
            workList.removeFirst();
            super.enqueue((Runnable) next);
            parallelCount++;
          }
          else
            break;
        }
      } break;
      case QpolicyInterface.PolicySequential:
      {
        super.enqueue((Runnable) first);
        sequentialRunning = true;
      } break;

      default:
        throw new IllegalStateException("Found invalid qpolicy=" + first.getQpolicy());
    }
  }

  public void getDispatcherStats(DispatcherStats stats)
  {
    // setQueued counts an item only when it is released, so held-back items are added here to
    // report both the items added so far and the items waiting.
    stats.updateStats((totalAdded + workList.size()),
                      (totalQueued + workList.size()),
                      totalActive);
  }
}
