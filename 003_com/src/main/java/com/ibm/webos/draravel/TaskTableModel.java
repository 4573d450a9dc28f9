/*
 * Builds a table model whose headers and column indexes join the PREFIX, TASK and SUFFIX groups in
 * that order.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class TaskTableModel extends BaseTableModel {

    TaskTableModel() {
	super();

	headers = StringUtil.concatString(new String[][] { PREFIX,TASK,SUFFIX });
	cindexs = StringUtil.concatInt(new int[][] { IPREFIX, ITASK, ISUFFIX });
    }

}
