/*
 * Counts bytes and objects read from and written to one repository and formats them as delimited
 * name=value fields.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;

public class RepositoryStats extends TaskStats
{
    public RepositoryStats(String name)
    {
	super(name);
	type = "repository";
    }

    public long read_bytes = 0L;
    public int read_objects = 0;
    public long write_bytes = 0L;
    public int write_objects = 0;

    public String toString()
    {
	return super.toString() + Stats.delim + getLocal("");
    }

    /**
     * The prefix keeps several repositories apart in one line; "source-" gives
     * "source-read-bytes=…", while toString() uses an empty prefix.
     */
    public String getLocal(String prefix)
    {
	return super.getLocal(prefix) + Stats.delim +
	    prefix+"read-bytes=" + read_bytes + Stats.delim +
	    prefix+"read-objects=" + read_objects + Stats.delim +
	    prefix+"write-bytes=" + write_bytes + Stats.delim +
	    prefix+"write-objects=" + write_objects;
    }
}
