package com.ibm.webos.api.stats;

import com.ibm.webos.api.Pluggable;

/**
 * Plugin written by an application that can be given statistics reported by other subsystems.
 *
 * Document parser plugins can use these stats to determine document specific processing.
 */
public interface StatsPluggable extends Pluggable {

    /**
     * Process the statistics provided by the caller.
     *
     * @param stats The array of Stats.
     * @param interval The time period in milliseconds since the last call. 
     */
    public void processStats(Stats[] stats, long interval);
}
