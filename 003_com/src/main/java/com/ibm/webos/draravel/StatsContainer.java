/*
 * Wraps one host's statistics object as a table row. getValueAt turns a column constant into a
 * display value, trying the fields common to all stats first and then TaskStats, IOStats or
 * ODGStats fields. Task status picks a wrapper type for the name, and a stale timestamp becomes a
 * RedString, which DebugRenderer colours. table and index link the container back to its
 * BaseTableModel row so updated() can refresh it.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.plugin.ODGStats;

import java.text.SimpleDateFormat;
import java.util.Date;

class StatsContainer {
  /**
   * Equals Integer.MIN_VALUE, so the first setStatus call that sees any other status replaces
   * displayName, including the red placeholder name.
   */
  final static int NOSTATUS = -2147483648;

  // Column identifiers understood by getValueAt.
  public final static int HOSTNAME          = 0;
  public final static int NAME              = 1;
  public final static int TYPE              = 2;
  public final static int ACTIVE            = 3;
  public final static int QUEUED            = 4;
  public final static int TOTAL             = 5;
  public final static int FAILED            = 6;
  public final static int RETRIED           = 7;
  public final static int TIMESTAMP         = 8;
  public final static int ODGFETCHED        = 9;
  public final static int ODGCREATED        = 10;
  public final static int ODGDELETED        = 11;
  public final static int ODGADDEDGE        = 12;
  public final static int ODGDELEDGE        = 13;
  public final static int BYTES             = 14;
  public final static int OBJECTS           = 15;
  public final static int TOTALOBJECTS      = 16;
  public final static int DEFERED           = 17;
  public final static int FAILEDPERM        = 18;
  
  SimpleDateFormat dateFormatter = new SimpleDateFormat();
  Stats stats;
  BaseTableModel table;
  int index;
  String hostname;
  long timestamp;
  boolean timesok = true;
  boolean updated = false;
  Object displayName;
  int status = NOSTATUS;

  private StatsContainer(String hostname, long timestamp) {
    this.hostname = hostname;
    this.timestamp = timestamp;
    dateFormatter.applyPattern("HH:mm:ss MMMdd");
  }

  /**
   * Placeholder for an entry not yet reported: a bare Stats with type '????', a red name,
   * timestamp 0 and status left at NOSTATUS.
   */
  StatsContainer(String hostname, String name) {
    this(hostname, 0L);
    stats = new Stats(name);
    stats.type = "????";
    displayName = new RedString(name);
  }

  StatsContainer(String hostname, Stats stats, long timestamp) {
    this(hostname, timestamp);
    this.stats = stats;
    setStatus();
  }

  // Status codes: 0 normal, 1 disabled, 2 suspended, 3 auto-suspended.
  private void setStatus() {
    int newstatus = 0;
    if (stats instanceof TaskStats) {
      newstatus = ((TaskStats)stats).status;
    }
    // displayName is rebuilt only when the status changes; non-task stats count as status 0, and
    // both 0 and any unlisted code get the plain name.
    if (newstatus != status) {
      status = newstatus;
      if (status == 0) {
        displayName = stats.getName();
      } else if (status == 2) {
        displayName = new SuspendedString(stats.getName());
      } else if (status == 3) {
        displayName = new AutoSuspendedString(stats.getName());
      } else if (status == 1) {
        displayName = new DisabledString(stats.getName());
      } else {
        displayName = stats.getName();
      }
    }
  }

  String getName() {
    return stats.getName();
  }

  /**
   * Identity is hostname plus stats name, which BaseTableModel.remove relies on through indexOf.
   */
  public boolean equals(Object o) {
    if (o instanceof StatsContainer) {
      StatsContainer s = (StatsContainer)o;
      if (hostname.equals(s.hostname) && getName().equals(s.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks the timestamp fresh again but fires no table event; updated() does that.
   */
  void setStats(Stats s) {
    stats = s;
    setStatus();
    timesok = true;
    updated = true;
  }

  /**
   * Requires the container to be in a table; after BaseTableModel.remove, table is null.
   */
  void updated() {
    table.updatedRow(index);
  }

  void setTimestampRed() {
    timesok = false;
    updated();
  }

  Object getValueAt(int c) {
    switch (c) {
    case HOSTNAME: return hostname;
    case NAME: return displayName;
    case TYPE: return stats.type;
    case TIMESTAMP:
      // Formatted as HH:mm:ss MMMdd and wrapped in RedString after setTimestampRed until the next
      // setStats.
      String formatts = dateFormatter.format(new Date(timestamp));
      if (timesok) {
        return formatts;
      } else {
      return new RedString(formatts);
      }
    default:
      break;
    }
    if (stats instanceof TaskStats) {
      TaskStats t = (TaskStats)stats;
      switch (c) {
      case ACTIVE: return new Integer(t.totalActive);
      case QUEUED: return new Integer(t.totalQueued);
      case TOTAL: return new Long(t.totalAdded);
      case FAILED: return new Integer(t.failed);
      case RETRIED: return new Integer(t.retried);
      // Example: totalAdded 100, retried 5 and defered 3 give 98.
      case TOTALOBJECTS: return new Long(t.totalAdded - t.retried + t.defered);
      case DEFERED: return new Integer(t.defered);
      // Example: failed 7 and retried 5 give 2.
      case FAILEDPERM: return new Integer(t.failed - t.retried);
      default: break;
      }
    }
    if (stats instanceof IOStats) {
      IOStats t = (IOStats)stats;
      switch (c) {
      case BYTES: return new Long(t.bytes);
      case OBJECTS: return new Integer(t.objects);
      default: break;
      }
    }
    if (stats instanceof ODGStats) {
      ODGStats t = (ODGStats)stats;
      switch (c) {
      case ODGFETCHED: return new Long(t.fetchObjectCount);
      case ODGCREATED: return new Long(t.createObjectCount);
      case ODGDELETED: return new Long(t.deleteObjectCount);
      case ODGADDEDGE: return new Long(t.addEdgeCount);
      case ODGDELEDGE: return new Long(t.deleteEdgeCount);
      default: break;
      }
    }
    // Reached for any column the stats type does not supply, so such cells show empty.
    return new String("");
  }
}
