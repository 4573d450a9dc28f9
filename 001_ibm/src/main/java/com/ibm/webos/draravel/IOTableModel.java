/*
 * Table model with 11 columns: the prefix, task and timestamp columns, then "bytes" and "objects",
 * read from StatsContainer values 14 and 15.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class IOTableModel extends BaseTableModel
{
  /////////////////////
  // Constructors
  IOTableModel( )
  {
    String[] IO = { "bytes", "objects" };
    int[] IIO = { 14, 15 };

    // Build column names
    headers = StringUtil.concatString(
      new String[][] {
	PREFIX, 
	TASK, 
	SUFFIX,
	IO
      }
    );
    // Build column indexes
    cindexs = StringUtil.concatInt(
      new int[][] {
	IPREFIX, 
	ITASK,
	ISUFFIX,
	IIO
      }
    );
  }
}
