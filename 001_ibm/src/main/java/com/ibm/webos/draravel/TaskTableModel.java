/*
 * Sets the table's headers and column indexes by joining the PREFIX, TASK and SUFFIX groups in
 * order.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class TaskTableModel extends BaseTableModel {
   TaskTableModel() {
      headers = StringUtil.concatString(new String[][] {PREFIX, TASK, SUFFIX});
      cindexs = StringUtil.concatInt(new int[][] {IPREFIX, ITASK, ISUFFIX});
   }
}
