package com.ibm.webos.api.dispatcher;

import com.ibm.webos.api.Pluggable;

/** 
 * Interface that provides information needed to setup a SelfDispatching.
 * object.
 * 
 * @see com.ibm.webos.api.dispatcher.SelfDispatching
 */
public interface SystemDispatching extends Pluggable {
    /**
     * Number of threads that SelfDispatching will create to process application requests.
     * 
     * @return int the number of threads to create
     */
    int getNumThreads();

    /**
     * Initial status of tasks for the Dispatching object.
     * Valid values for this are defined in {@link com.ibm.webos.api.dispatcher.SelfDispatching}
     * 
     * @return int the intial status
     * @see com.ibm.webos.api.dispatcher.SelfDispatching
     */
    int getInitialStatus();
    
    /**
     * Maximum number of retry for the task.
     * If the maximum number of retries is acceded, the task is send
     * to handleFailedTask
     * 
     * @return int maximum number of retries
     * @see com.ibm.webos.api.dispatcher.SelfDispatching
     */
    int maxRetry();
}
