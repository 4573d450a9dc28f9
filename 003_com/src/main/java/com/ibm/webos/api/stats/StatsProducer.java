package com.ibm.webos.api.stats;

/**
 * Interface class which returns stats about the object.
 */
public interface StatsProducer {
    
  /**
   * Get stats for the producer.
   * 
   * @return Stats object.   
   */
  public Stats getStats();
}
