package com.ibm.webos.api;

import com.ibm.webos.api.dispatcher.Task;

/**
 * Implemented by a plugin to handle failed tasks which could not be dispatched successfully.
  */
public interface HandleFailedTask extends Pluggable
{
  /**
   * Handles the failed task.
   *
   * @param objectName - String, description - typically an object name.
   * @param task - Task instance.
   */
  void handleFailedTask(String objectName, Task task);
}
