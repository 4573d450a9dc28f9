/*
 * A named worker thread that passes a new RunnableItem to DispatcherQueue.process and stays in
 * that loop until the queue is closed.
 */
package com.ibm.webos.dispatcher;

public class DispatcherThread extends Thread
{
  protected DispatcherQueue queue;

  public DispatcherThread(String name, DispatcherQueue queue)
  {
    super(name);
    this.queue = queue;
  }

  public void run()
  {
    queue.process(new RunnableItem());
  }
}
