package com.ibm.webos.dispatcher;

import java.util.ArrayList;

/**
 * Binary semaphore that hands ownership to waiters in arrival order; each waiter blocks on its own
 * object so v() can wake exactly the first.
 */
public class SemaphoreQueue
{
    boolean locked       = false;
    WaitObject waiter = null;
    ArrayList list     = new ArrayList();

    /**
     * Acquire semaphore
     * If the semaphore is held by another thread, wait until it is released.
     * If a shutdown has started, the calling thread is suspended.
     */
    public void 
      p()
    {
	boolean[] lockobj  = new boolean[1];
	boolean theshutdown = false;

	// lockobj's monitor is held from joining the list until wait(), so v() cannot notify before
	// this thread is waiting.
	synchronized (lockobj)
	{
	    synchronized (this)
	    {
		if (waiter != null)
		{
		    // we are shutting down
		    theshutdown = true;
		    lockobj     = null;
		}
		else if (locked)
		{
		    list.add(lockobj);
		}
		else
		{
		    locked = true;
		    lockobj     = null;
		}
	    }

	    if (lockobj != null)
	    {
		while (true)
		{
		    try 
		    {
			lockobj.wait();
		    }
		    catch (InterruptedException e)
		    {
			// Interrupts are ignored; the thread keeps waiting for its turn.
			continue;
		    }
		    if (lockobj[0])
			break;
		}
	    }
	}

	if (theshutdown)
	{
	    // park this thread for good once shutdown has started
	    Thread.currentThread().suspend();
        }
    }

    /**
     * Signal semaphore
     * If any other threads are waiting then they are woken up
     */
    public synchronized void 
      v()
    {
	// If some other thread is waiting, release that thread
	if (locked)
	{
	    int thesize  = list.size();

	    if (thesize > 0)
	    {
		// Ownership passes directly to the first waiter, so locked stays true.
		boolean[] lockobj = (boolean[])list.remove(0);

		synchronized (lockobj)
		{
		    lockobj[0] = true;
		    lockobj.notify();
		}
	    }
	    else
	    {
		locked = false;

		// indicate that each thread that was marked for
		// shutdown is marked as released from the semaphore
		if (waiter != null)
		{
		    // After shutdown the list is empty, so the holder's release always reaches this
		    // decrement, matching the increment in shutdown.
		    waiter.decrement();
		}
	    }
	}
    }

    /** 
     * Shutdown has started.
     * mark this queue for shutdown
     */
    public synchronized void
      shutdown(WaitObject wcnt)
    {
	waiter = wcnt;

	if (locked)
	{
	    // a thread to wait for is already running
	    // increment the waitcount once for that thread.
	    // That wait count is decremented when V is called.
	    // we clear the list so that no waiting object is released
	    wcnt.increment();
	    // Cleared waiters are never notified and stay blocked.
	    list.clear();
	}
    }
}
