/*
 * Backs a Swing table with a list of StatsContainer rows whose columns are chosen by index into
 * each container's values. Subclasses build headers and cindexs from the paired name and index
 * constants. Rows are added and removed under the sorter's lock. Each row keeps a back reference
 * and its internal list position, so updatedRow can map it through the TableSorter to its view
 * position. setSorter must run before addRow or remove, because both lock on the sorter.
 */
package com.ibm.webos.draravel;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class BaseTableModel extends AbstractTableModel
{
  /////////////////////////////
  // Constant for building table/column structures
  static final String[] PREFIX = { "hostname", "name", "type" };
  /**
   * Each I-array gives, position by position, the StatsContainer value index for the matching
   * name, so "name" reads value 1 and "failed requests" reads value 18.
   */
  static final int[] IPREFIX = { 0, 1, 2 };
  
  static final String[] TASK = { "active", "queued", "defered", "total requests", "failed requests" };
  static final int[] ITASK = { 3, 4, 17, 16, 18 };

  static final String[] SUFFIX = { "timestamp" };
  static final int[] ISUFFIX = { 8 };

  /////////////////////
  // Instance variables
  ArrayList data = new ArrayList( );
  String [] headers;
  int[] cindexs;
  TableSorter sorter;
  
  /////////////////////
  // TableModel methods

  
  public int getRowCount()
  {
    return data.size( );
  }

  public int getColumnCount()
  {
    return headers.length;
  }
  
  public Object getValueAt(int r, int c)
  {
    StatsContainer s  = (StatsContainer)data.get(r);
    // Column c is mapped through cindexs first, so column 0 ("hostname") reads container value 0.
    return s.getValueAt(cindexs[c]);
  }

  public String getColumnName(int c)
  {
    return headers[c];
  }

  void setSorter(TableSorter s)
  {
    sorter = s;
  }

  void addRow(StatsContainer s)
  {
    synchronized(sorter)
      {
	data.add(s);
	s.table = this;
	s.index = data.size( ) - 1;
	fireTableRowsInserted(s.index, s.index);
      }
  }

  void updatedRow(int index)
  {
    // convert from internal index to external index
    int nindex = sorter.findCoorespondingIndex(index);
    fireTableRowsUpdated(nindex, nindex);
  }

  /**
   * sindex and eindex are inclusive view positions, so removing 2..4 returns three containers. All
   * containers are looked up before any are removed, because each removal shifts internal
   * positions. Rows that remain are then renumbered so their index fields match the list again.
   */
  StatsContainer[] remove(int sindex, int eindex)
  {
    StatsContainer[] list = new StatsContainer[eindex - sindex + 1];
    synchronized(sorter)
      {
	for (int index = sindex; index <= eindex; index++)
	  {
	    // convert from external to internal index
	    int reali = sorter.indexes[index];
	    list[index - sindex] = (StatsContainer)data.get(reali);
	  }
	
	// Remove entries from the model data
	for (int i = 0; i < list.length; i++)
	  {
	    int ind = data.indexOf(list[i]);
	    data.remove(ind);
	    list[i].table = null;
	    list[i].index = -1;
	  }
      
	// Compute new indexes
	for (int i = 0; i < data.size( ); i++)
	  {
	    StatsContainer s  = (StatsContainer)data.get(i);
	    s.index = i;
	  }

	fireTableRowsDeleted(sindex, eindex);
	return list;
      }
  }

  // Writes out all entries as hostname:name, four per line, followed by
  // the sorter's indexes
  void writeEntries(PrintWriter pw)
  {
    // An empty model writes nothing, not even the sort indexes.
    if (data.size( ) <= 0) return;

    pw.println("entries = \\");
    for (int i = 0; i < data.size( ); i++)
      {
	if (i == 0) pw.print("\t");
	else if (i % 4 == 0) pw.print(" \\\n\t");
	else pw.print(" ");
	StatsContainer s  = (StatsContainer)data.get(i);
	pw.print(s.hostname + ":" + s.getName( ));
      }
    pw.println("");
    sorter.writeSortIndexes(pw);
  }

  void setSortIndexes(int[] sortList)
  {
    sorter.setSortIndex(sortList);
  }
}
