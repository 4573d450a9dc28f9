package com.ibm.webos.api.dispatcher;

/** 
 * Interface used to modify the status of the implementing object.
 * 
 */
public interface ChangeStatusInterface {

    /**
     * Change the status of the implementation.
     * @param newStatus The new status. 
     * @return boolean True if the status was modified.
     * @see com.ibm.webos.api.stats.TaskStats
     */
    boolean    changeStatus(int newStatus);
}
