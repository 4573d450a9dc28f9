package com.ibm.webos.dispatcher;

/**
 *  The Queue Interface is meant to be used in top level
 *  dispatching.
 */
public interface QueueInterface
{
  /**
   * SequentialQueue supports only enqueue and throws on enqueueFirst.
   */
  public void enqueue(Runnable object);
  public void enqueueFirst(Runnable object);
}
