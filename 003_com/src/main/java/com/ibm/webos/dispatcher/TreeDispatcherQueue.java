/*
 * Joins a keyed TreeQueue to its own DispatcherQueue, which becomes the queue's lock and starts
 * the worker threads in the constructor, so keyed items can be enqueued once the constructor
 * returns.
 */
package com.ibm.webos.dispatcher;

import com.ibm.webos.util.LogInterface;

public class TreeDispatcherQueue extends TreeQueue
{
  protected DispatcherQueue dqueue;

  public TreeDispatcherQueue(String namebase, int numthreads, LogInterface logger)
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
