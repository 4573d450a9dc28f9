/*
 * Adds a count of items added through the admin interface to the ODG statistics.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.plugin.ODGStats;

public class DaedalusODGStats extends ODGStats
{
  public DaedalusODGStats(String name)
  {
    super(name);
  }

  public long adminTotalAdded = 0;

  public String toString()
  {
    // The admin total is appended after the inherited fields, using the same delimiter.
    return super.toString() 
      + delim + "admin-lifetime-total=" + adminTotalAdded;
  }
}
