/*
 * Joins a FIFO work queue to its own DispatcherQueue, which becomes this queue's lock and starts
 * the worker threads in the constructor, so items can be enqueued and run as soon as the
 * constructor returns.
 */
package com.ibm.webos.dispatcher;

import com.ibm.webos.util.LogInterface;

public class FIFODispatcherQueue extends FIFOQueue
{
  protected DispatcherQueue dqueue;

  public FIFODispatcherQueue(String namebase, int numthreads, LogInterface logger)
  {
    dqueue = new DispatcherQueue(this, logger);
    dqueue.start(namebase, numthreads);
  }

  public void close()
  {
    dqueue.close();
  }

  public DispatcherQueue getQueue()
  {
    return dqueue;
  }
}
