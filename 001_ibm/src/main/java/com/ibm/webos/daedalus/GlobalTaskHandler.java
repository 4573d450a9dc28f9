/*
 * Places tasks on the shared Daedalus.globalFIFOQueue and exposes that queue's dispatcher queue. A
 * requeue request is refused with IllegalStateException, so each task enters the queue once.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.BaseTaskHandler;
import com.ibm.webos.dispatcher.DispatcherQueue;

public class GlobalTaskHandler extends BaseTaskHandler {
  public GlobalTaskHandler(String myname) {
    super(myname, Daedalus.log);
  }

  protected void do_enqueue(Task req, boolean q) {
    if (q) throw new IllegalStateException("Global tasks should never be requeued");
    Daedalus.globalFIFOQueue.enqueue(req);
  }

  protected DispatcherQueue getQueue() {
    return Daedalus.globalFIFOQueue.getQueue();
  }
}
