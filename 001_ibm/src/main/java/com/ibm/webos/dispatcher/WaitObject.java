package com.ibm.webos.dispatcher;

/**
 * Object that wraps waiting for a set of dispatch objects to complete. <p>
 *
 * Usage of these is simple. Typically, the WaitObject is passed to some
 * dispatch objects, and then the call waitForCompletion immediately. <p>
 *
 * This object also contains a purged flag, which is false until
 * purge is called. <p>
 */

public final class WaitObject
{
  // How many objects to wait on
  private int waitCount = 1;

  // set once this object has been purged
  private boolean purged = false;

  /**
   * Waits for all dispatched objects to complete. <p>
   *
   * We automatically decrement once so that the caling thread can get work
   * done in parallel with the dispatcher threads before begin waiting on
   * the completion.
   */
  public synchronized void waitForCompletion()
  {
      // remove the dispath for the sending thread
      waitCount--;

      // Wait until the waitCount is zero
      while ( 0 != waitCount )
      {

	  // Starts at 1 for the dispatching thread. Example: two increment() calls give 3,
	  // waitForCompletion drops it to 2, and two decrement() calls reach 0 and release the waiter.
	  try {
	      // Interrupts are swallowed and the count is checked again.
	      wait();
	  } catch ( InterruptedException e) { }

      }
  }

  /**
   * Increments the wait count. <p>
   */
  public synchronized void increment()
  {
    waitCount++;
  }

  /**
   * Decrements the wait count and notifies any waiting instances if count
   * is now zero.  Throws if the count drops below zero.
   */
  public synchronized void decrement()
  {
      // decrement the wait count
    waitCount--;

      // if the count goes to zero, let everyone know
      if (waitCount==0)
      {
        notifyAll();
      }

      // The negative count is already stored when this throws, and no waiter is notified.
      if (waitCount<0)
      {
        throw new IllegalStateException("WaitObject::decrement() waitCount=" +waitCount); 
      }
  }

  /**
   * Gets the current count of the wait object.  This method 
   * is provided for debug purposes.
   */
  public synchronized int getCount()
  {
    // Read under the monitor so it sees the latest increment or decrement.
    return waitCount;
  }

  /**
   * Mark this object as a dead object.
   */ 
  public void purge()
  {
    purged = true;
  }

  /**
   * Indicates whether this object has been purged or not
   */ 
  public boolean isPurged()
  {
    return( purged );
  }
}
