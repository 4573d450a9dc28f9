package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;

/**
 * A handler that executes requests when they are added instead
 * of queueing them.  This is used if the calling thread is known
 * to continue blocking on the action being performed.
 **/
public abstract class SyncHandler extends DaedalusHandler
{
  protected int totalRequests = 0;

  protected void setHttpAuth(String authname)
      throws PluggableException
  {
    // The interface class is looked up once and cached statically. Concurrent first calls may each
    // look it up.
    Class c = httpAuthClass;
    if(c == null)
    {
      // A missing class is rethrown as the unchecked NoClassDefFoundError.
      try { c = Class.forName("com.ibm.webos.api.HttpAuthPluggable"); }
      catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      httpAuthClass = c;
    }

    auth = (HttpAuthPluggable)getCompletePluggable(authname, c);
  }

  static Class httpAuthClass;


  /**
   * The request runs on the caller's thread. Only the counter update is locked, and
   * setSyncResponse follows run.
   */
  public void execute(DaedalusRequest dr)
  { synchronized(this)
    { totalRequests++;
    }
    dr.run();
    dr.setSyncResponse();
  }

/**
* Returns task statistics from this handler
**/
  public Stats getStats()
  {
    TaskStats t = new TaskStats(getName());
    getTaskStats(t);
    t.type = "sync-handler";
    return t;
  }


// main method to gather stats from this task
  public boolean getTaskStats(TaskStats t)
  {
    synchronized(this)
    {
      t.totalAdded = totalRequests;
    }
    // This handler owns no worker threads.
    t.numthreads = 0;
    return true;
  }
}
