/*
 * Queues update-sink requests and merges a new command-0 request into the queued one with the same
 * item set when that request accepts it; other commands are queued as they come.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.dispatcher.FIFOQueue;
import com.ibm.webos.util.ArraySet;

import java.util.HashMap;

/**
 * Subclass of FIFOQueue that
 * perform collapse() on queued Requests
 */
class UpdateSinkFIFOQueue extends FIFOQueue
{
	/**
	 * Maps an item set to the newest queued command-0 request for that set.
	 */
	HashMap collapseMap = new HashMap();

	public void enqueue(Runnable run)
	{
		synchronized(lock)
		{
			UpdateSinkRequest jr = (UpdateSinkRequest) run;

			if(jr.getCommand() == 0)
			{
				ArraySet as = jr.getItemsArraySet();

				// If A for {x,y} is queued and B for {x,y} collapses into it, B is never queued
				// but the counters still rise by one.
				AsyncRequest ar = (AsyncRequest) collapseMap.get(as);
				if( ar == null )
				{
					collapseMap.put(as,jr);
					super.enqueue((Runnable) jr);
				}
				else if( ar.collapse(jr))
				{
					//Collapsed!!! Throw away latest..
					totalAdded++;
					totalQueued++;
				}
				else 
				{
					// Subsequent Updates after non-overlapping BuildSink.
					collapseMap.put(as,jr);
					super.enqueue((Runnable) jr);
				}
			}
			else // BuildSinkReq
			{
				super.enqueue(run);
			}
		}
	}

	protected Object dequeueFirst()
	{
		Object out = null;
		if(workQueue.size()>0)
		{
			out = workQueue.removeFirst();

			UpdateSinkRequest jr = (UpdateSinkRequest)out;

			ArraySet as = jr.getItemsArraySet();
			if(as != null)
			{
				// remove from collapse map...
				// Shouldn't blindly remove...
				if(collapseMap.get(as) == jr)
						collapseMap.remove(as);

				// Takes back the queued count added for requests merged into this one.
				totalQueued = totalQueued - jr.getCollapsed();
			}
		}
		return out;
	}

	public void enqueueFirst(Runnable jr)
	{
		// Jumping ahead would bypass the collapse bookkeeping in enqueue().
		throw new IllegalStateException("Unexpected call to UpdateSinkFIFOQueue::enqueueFirst()");
	}
}
