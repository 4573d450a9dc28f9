package com.ibm.webos.api;

import com.ibm.webos.api.stats.JobStats;

/**
 * Interface for integrators to keep track of state of user jobs
 */
public interface JobStatePluggable extends Pluggable {

  /**
   * Called when a job is received
   *
   * @param jobStats The stats object for the job received
   */
  void jobReceived(JobStats jobStats);

  /**
   * Called when a job changes state
   *
   * @param id The unique ID of the job
   * @param state The ID of the new state of the job
   */
  void stateChanged(String id, int state);

  /**
   * Called when a job is purged
   *
   * @param id The unique ID of the job
   */
  void jobPurged(String id);

  /**
   * Called when a job completes
   *
   * @param id The unique ID of the job
   */
  void jobComplete(String id);

  /**
   * Called when custom properties are added, removed, or changed
   *
   * @param id The unique ID of the job
   * @param key The key of the custom property
   * @param newValue The value of the custom property
   */
  void metaChanged(String id, String key, String newValue);

}
