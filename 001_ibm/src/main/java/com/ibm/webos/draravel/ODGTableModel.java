/*
 * Table model with 9 columns: the prefix columns; fetched, created, deleted, add edge and delete
 * edge, read from StatsContainer values 9 to 13; and the timestamp.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.util.StringUtil;

class ODGTableModel extends BaseTableModel
{
  /////////////////////
  // Constructors
  ODGTableModel( )
  {
    String[] ODG = { "fetched", "created", "deleted", "add edge", "delete edge" };
    int[] IODG = { 9, 10, 11, 12, 13 };

    // Build column names
    headers = StringUtil.concatString(
      new String[][] {
	PREFIX, 
	ODG, 
	SUFFIX
      }
    );
    // Build column indexes
    cindexs = StringUtil.concatInt(
      new int[][] {
	IPREFIX, 
	IODG,
	ISUFFIX
      }
    );
  }
}
