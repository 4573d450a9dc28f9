package com.ibm.webos.dispatcher;

import java.util.LinkedList;

// This queue handles the concurrency control for runnable objects which must be run
// sequentially in the presence of other objects that can run in parallel. 
// This queue calls enqueue on the fifo queue for objects which can run in parallel
// or for the next object in the sequential queue that must be run serialy. 
// The first time a runnable which has to run parallel is put in the queue
// the new object also gets put in the fifo queue.  Once all objects that can run in parallel
// have finished running, the fifo is invoked for when a runnable needs to run serially.
// A qpolicy of 1 means run in parallel, 2 means run sequentially.
public class SequentialQueue extends
  FIFOQueue
{
    // The workList is used when the serial queue has objects in it, or when those sequential
    // objects are running.  Any new sequential or parallel objects goes to this queue.
    LinkedList workList= new LinkedList();
    /**
     * Invariant: parallelCount > 0 and sequentialRunning are never true together.
     */
    int parallelCount=0;
    boolean sequentialRunning=false;

  public void enqueueFirst(Runnable obj) 
  {
    // Ordering is kept only through enqueue(), so jumping the queue is refused.
    throw new IllegalStateException("SequentialQueue does not support enqueueFirst");
  }

  public void enqueue(Runnable obj) 
  {
    // obj must implement QpolicyInterface; the policy is read before taking the lock.
    int qpolicy = ((QpolicyInterface)obj).getQpolicy();
    synchronized (lock)
    {
      switch(qpolicy)
      {
        case 1:
            // A parallel job bypasses workList only when nothing sequential runs and nothing
            // waits; otherwise it would overtake earlier jobs.
            if (sequentialRunning || workList.size() != 0)
            {
              workList.addLast(obj);
            }
	    else
            {
              super.enqueue(obj);
              parallelCount++;
            }
            break;

        case 2:
         // A sequential job needs every parallel job finished and no other sequential job running.
         if  (sequentialRunning || parallelCount != 0)
         {
             workList.addLast(obj);
         }
	 else
	 {
	    super.enqueue(obj);
	    sequentialRunning = true;
	 }
         break;

      default:
          throw new IllegalStateException ("Found invalid qpolicy=" + qpolicy);
          }
    }
  }


  protected void 
    setComplete(Object object)
  {
    // Runs under lock, called from process() after the job finished.
    super.setComplete(object);
    // is this a sequential or parallel job?
    QpolicyInterface tr = (QpolicyInterface)object;
    switch (tr.getQpolicy())
    {
      case 1:
      if (sequentialRunning)
      {
        throw new IllegalStateException("Dequeueing parallel when running sequential");
      }
      if (parallelCount <= 0)
      {
        throw new IllegalStateException("Dequeueing parallel when parallel count(" + parallelCount +") is not positive");
      }
      parallelCount--;
      // When all of the parallel running objects are complete, we get the first
      // object off of the workList and put it on the FIFO.  This will be either
      // another parallel job or a sequential job.  If it is parallel we keep
      // putting them on the FIFO until we either reach a sequential job or the 
      // workList is empty.  If a sequential job goes onto the FIFO we wait for
      // that to complete before processing another job.
      if (parallelCount == 0)
      {
        checkWork();
      }
      break;

      case 2:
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
      break;
    }
  }
  private void checkWork()
  {
    if (workList.size() == 0)
    {
      return;
    }
    // Example: workList [P, P, S, P] puts both P jobs on the FIFO with parallelCount 2; S stays
    // first until both complete.
    QpolicyInterface tr = (QpolicyInterface)workList.removeFirst();
    switch (tr.getQpolicy())
    {

      case 1:
      // put the current object on the FIFO
      super.enqueue((Runnable)tr);
      parallelCount++;
      // look to see if any of the other objects on the workList are parallel and if so put it
      // on the FIFO.
      while (workList.size() != 0)
      {
        QpolicyInterface w = (QpolicyInterface)workList.getFirst();
        if (w.getQpolicy() == 1)
        {
          workList.removeFirst();
          super.enqueue((Runnable)w);
          parallelCount++;
        }
        else break;
      }
      break;

      // Only this one job goes out; the next waits for its completion.
      case 2:
      // put the sequential job on the FIFO
      super.enqueue((Runnable)tr);
      sequentialRunning = true;
      break;

      default:
          throw new IllegalStateException ("Found invalid qpolicy=" + tr.getQpolicy());
    }
  }
  public void
    getDispatcherStats(DispatcherStats d)
    {
      // Jobs held in workList are also reported as added and queued.
      d.updateStats(workList.size() + totalAdded, workList.size() + totalQueued, totalActive);
    }
}
