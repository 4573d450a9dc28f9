/*
 * Table model whose columns are the shared prefix, the task counters and the timestamp, followed
 * by bytes and objects from IO statistics.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class IOTableModel extends BaseTableModel {
  IOTableModel() {
    final String[] IOLIST = {"bytes", "objects"};
    final int[] IIOLIST = {StatsContainer.BYTES, StatsContainer.OBJECTS};
    headers = StringUtil.concatString(new String[][] {PREFIX, TASK,
        SUFFIX, IOLIST});
    cindexs = StringUtil.concatInt(new int[][] {IPREFIX, ITASK,
        ISUFFIX, IIOLIST});
  }
}
