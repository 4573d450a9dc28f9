package com.ibm.webos.daemon;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;

public class StatsThread extends Thread
{
	public float interval;
	public StatsPluggable[] consumers;
	
	/**
	 * Use this constructor to create a Stats thread.
	 * 
	 * @param name The name of this thread
	 * @param interval The periodic frequency between calls to the consumers.
	 * @param consumers This is an array of StatsPluggables that will be called to process the stats.
	 */
	public StatsThread (String name, float interval, StatsPluggable[] consumers)
	{
		super(name);
		this.interval = interval;
		this.consumers = consumers;
	}
	/**
	 * This is the Stats run loop.
	 */
	public void run()
	{
		long timeOut = (long) (interval*60d*1000d);
		long start = System.currentTimeMillis();
		long wait;
		do
		{
			wait = start+timeOut-System.currentTimeMillis();
			Daemon.log.text (1L, getClass().getName(),"Stats","Next stats interval in {0} milliseconds", Long.toString(wait), null);
			if (wait > 0)
			{
				try {
					Thread.sleep(wait);
				} catch (InterruptedException x) {}
			}
			start = System.currentTimeMillis();
			Stats[] stats = Daemon.theDaemon.getStats();
			for (int i = 0; i < consumers.length; i++)
			{
				try 
				{
					consumers[i].processStats(stats,start);
				} catch (Throwable t)
				{
					Daemon.log.exception (t);
				}
			}
		} while (true);
	}
}
