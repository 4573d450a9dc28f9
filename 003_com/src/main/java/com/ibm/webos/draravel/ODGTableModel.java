/*
 * Table model that lists hostname, name and type, then five ODG counters (fetched, created,
 * deleted, edges added and removed), then the timestamp, joining label and index groups in
 * matching order.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class ODGTableModel extends BaseTableModel {
  ODGTableModel() {
    final String[] ODGLIST = {"fetched", "created", "deleted",
        "add edge", "delete edge"};
    final int[] IODGLIST = {StatsContainer.ODGFETCHED,
        StatsContainer.ODGCREATED, StatsContainer.ODGDELETED,
        StatsContainer.ODGADDEDGE, StatsContainer.ODGDELEDGE};
    headers = StringUtil.concatString(new String[][] {PREFIX, ODGLIST,
        SUFFIX});
    cindexs = StringUtil.concatInt(new int[][] {IPREFIX, IODGLIST,
        ISUFFIX});
  }
}
