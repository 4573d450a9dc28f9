/*
 * Carries one dequeued work object and the leaf queue that must run it and account for it.
 */
package com.ibm.webos.dispatcher;

public class RunnableItem
{
  public Object object;
  public QueueManagerInterface queue;

  public void run()
  {
    queue.process(object);
    object = null;
    queue = null;
  }
}
