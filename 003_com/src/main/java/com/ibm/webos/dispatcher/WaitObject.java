/*
 * Countdown starting at one. Callers increment once for each outstanding task, each task
 * decrements when it is done, and waitForCompletion removes the initial count and blocks until the
 * count reaches zero. The purged flag is only set and read here.
 */
package com.ibm.webos.dispatcher;

public final class WaitObject
{
  private int waitCount;
  private boolean purged;

  public WaitObject()
  {
    waitCount = 1;
    purged = false;
  }

  public synchronized void waitForCompletion()
  {
    waitCount--;

    // Example: after two increments the count is 3; waitForCompletion lowers it to 2 and returns
    // after two decrements.
    while (waitCount != 0)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  public synchronized void increment()
  {
    waitCount ++;
  }

  public synchronized void decrement()
  {
    waitCount--;
    if (waitCount == 0)
      notifyAll();

    if (waitCount < 0)
      throw new IllegalStateException("WaitObject::decrement() waitCount=" +
                                      waitCount);
  }

  public synchronized int getCount()
  {
    return waitCount;
  }

  public void purge()
  {
    purged = true;
  }

  public boolean isPurged()
  {
    return purged;
  }
}
