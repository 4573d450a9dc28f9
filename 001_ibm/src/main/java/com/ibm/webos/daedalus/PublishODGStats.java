/*
 * Extends ODG statistics with source and assembled repository statistics, which `toString` appends
 * with "source-" and "assembled-" prefixes.
 */
package com.ibm.webos.daedalus;

public class PublishODGStats extends DaedalusODGStats
{
  public RepositoryStats srcstats;
  public RepositoryStats asmstats;

  public PublishODGStats(String name)
  { super(name);
  }

  public String toString()
  {
    return super.toString()+delim +
        srcstats.getLocal("source-") + delim +
        asmstats.getLocal("assembled-");
  }
}
