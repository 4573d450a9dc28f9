package com.ibm.webos.daemon;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;

import java.util.ArrayList;

/**
 * A DeferredDispatcher is a thread  that delays enqueing a set of Work
 * until a defer interval passes.  The accumulated tasks are then requeued.
 * Its purpose is to avoid thread locking while waiting for the queue
 * if another thread is continually adding items.
 */

public class DeferredDispatcher extends Thread implements StatsProducer {

   /** Tasks accumulated before they are requeued. */
   ArrayList workList = new ArrayList();
   /** Time in seconds to let the work accumulate before adding the contents to the queue. */
   int defertime;
   /** Total number of tasks added to the work list thus far. */
   int totalAdded = 0;

   /** Constructor
    */
    public DeferredDispatcher(String name, int wait) {
      super(name);
      defertime = wait;
   }

      /** Run method.
	  Sleeps the required amount and then enqueues anything on the list.
       */
   public void run() {
      // Never exits. An interrupt only cuts the sleep short, so the accumulated work starts early.
      while (true) {
         // defertime is in seconds. Example: 5 gives a sleep of 5000 ms.
         try
             { sleep(defertime * 1000); }
         catch (InterruptedException ie) {}
	 startWork();
      }
   }

   /**
    * Add a task to the accumulator list
    */
    public synchronized void addWork(Task work) {
      totalAdded++;
      work.setEnqueued();
      workList.add(work);
   }

   /** Start work --- requeue the accumulated tasks.
    * The list is copied and cleared while synchronized.
    */
   void startWork() {
      Task s[] = null;
      // The list is copied and cleared under the lock, and requeue runs outside it, so addWork is
      // never blocked by requeuing.
      synchronized(this) {
		// if nothing of interest, return
		if (workList.size() == 0) return;

		s = new Task[workList.size()];
		workList.toArray(s);
		workList.clear();
      }
      // now out of synchronization

      for(int i=0; i < s.length; ++i) {
         // requeue also marks the task dequeued from here.
         s[i].requeue();
      }
   }

    public Stats getStats() {
	TaskStats ts = new TaskStats(getName());
	ts.type = "defer";
	// Both counters are read under one lock, so they come from the same moment.
	synchronized(this) {
	   ts.totalAdded = totalAdded;
	   ts.totalQueued = workList.size();
        }
        return ts;
   }
}
