/*
 * Extends the store's statistics with the source and assembled repository counters, each printed
 * under its own name prefix.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.stats.Stats;

public class PublishODGStats extends DaedalusODGStats
{
    public PublishODGStats(String name)
    {
	super(name);
    }

    /**
     * asm stats
     */
    public RepositoryStats asmstats;
    /**
     * src stats
     */
    public RepositoryStats srcstats;

    public String toString()
    {
	// Expects both repository fields to be set, as PublishODG.getStats() does.
	return super.toString() + Stats.delim +
	    srcstats.getLocal("source-") + Stats.delim +
	    asmstats.getLocal("assembled-");
    }
}
