package com.ibm.webos.daemon;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;

/** 
  * StatsThread executes the periodic processing of Stats packages
  */
public class StatsThread extends Thread {

	/**
	 * The interval in minutes between stats postings
	 */
	public float interval;

	/**
	 * Array of all StatsPluggables that are consuming the output of this StatsEngine
	 */
	public StatsPluggable[] consumers;


	/**
	 * Default constructor
	 */
	public StatsThread(String name, float interval, StatsPluggable[] consumers) {
		super(name);
		this.interval = interval;
		this.consumers = consumers;
		}

	/**
	 * Run method
	 */
	public void run () {
		// Minutes to milliseconds: 0.5 gives 30000.
		long delaytime = (long)(interval * 60.0 * 1000.0);
		long waittime, lastWakeTime = System.currentTimeMillis();

		// sleep for the given interval in minutes and then post the stats
		while(true) {
			// Measured from the last wake, so posting time is subtracted; an overrun posts at
			// once. An interrupt also posts early.
			waittime = lastWakeTime + delaytime - System.currentTimeMillis();
			Daemon.log.text(1L, this.getClass().getName(), "Stats",
										"Next stats interval in {0} milliseconds",
									 	Long.toString(waittime), null);
			if(waittime > 0) {
				try {
					sleep(waittime);
					}
				catch (InterruptedException ie) { }
				}
			lastWakeTime = System.currentTimeMillis();
			Stats[] stats = Daemon.theDaemon.getStats();
			// A failing consumer is logged and the others still receive the stats.
			for (int i=0; i < consumers.length; i++) {
				try {
					consumers[i].processStats( stats, lastWakeTime );
					}
				catch (Throwable t) {
					Daemon.log.exception(t);
					}
				}
			}

		}

}
