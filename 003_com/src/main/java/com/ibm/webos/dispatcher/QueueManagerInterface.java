/*
 * Contract that leaf queues and combining queues share, so DispatcherQueue can lock, dequeue, run
 * and report on any of them.
 */
package com.ibm.webos.dispatcher;

public interface QueueManagerInterface
{
  public void setLockObject(Object object);
  public boolean dequeue(RunnableItem item);
  public void process(Object object);
  public void getDispatcherStats(DispatcherStats stats);
}
