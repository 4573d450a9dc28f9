package com.ibm.webos.plugin;

import com.ibm.webos.api.stats.TaskStats;

/**
 * Used to report the number of bytes and objects processed by a plugin since the last reset
 */
public class IOStats extends TaskStats {
	public IOStats(String name) {
		super(name);
	}
	/** 
	 * Number of bytes processed.
	 */
	public long bytes = 0;

	/**
	 * Number of objects processed.
	 */
	public int objects = 0;
	
	/**
	 * Appends the interval counters after the TaskStats fields, for example "interval-bytes=1024"
	 * and then "interval-objects=3".
	 */
	public String toString() {
		return new StringBuffer().append(super.toString())
			.append(delim)  .append("interval-bytes="  ).append(bytes)
			.append(delim)  .append("interval-objects=").append(objects).toString();
	}
}
