/*
 * Adds the admin handler's lifetime total to ODG statistics, printed after Stats.delim as
 * admin-lifetime-total=N.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.plugin.ODGStats;

public class DaedalusODGStats extends ODGStats {
    public DaedalusODGStats(String n) {super(n);}
    public long   adminTotalAdded = 0;
    public String toString() { return super.toString()+Stats.delim+"admin-lifetime-total="+adminTotalAdded; }
}
