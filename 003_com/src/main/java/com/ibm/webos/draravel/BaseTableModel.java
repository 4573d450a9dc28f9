/*
 * Swing table model over a list of StatsContainer rows kept in insertion order. headers and
 * cindexs, set by subclasses, are parallel arrays that map each shown column to a StatsContainer
 * column constant. The TableSorter given to setSorter is locked by addRow and remove, maps rows
 * for updatedRow, and writes the sort indexes after writeEntries, so it must be set before any of
 * these are called.
 */
package com.ibm.webos.draravel;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class BaseTableModel extends AbstractTableModel {
  final static String[] PREFIX = {"hostname", "name", "type"};
  /**
   * Parallel to PREFIX; ITASK likewise pairs 'total requests' with TOTALOBJECTS and 'failed
   * requests' with FAILEDPERM.
   */
  final static int[] IPREFIX = {StatsContainer.HOSTNAME, StatsContainer.NAME,
      StatsContainer.TYPE};
  final static String[] TASK = {"active", "queued", "defered",
      "total requests", "failed requests"};
  final static int[] ITASK = {StatsContainer.ACTIVE, StatsContainer.QUEUED,
      StatsContainer.DEFERED, StatsContainer.TOTALOBJECTS,
      StatsContainer.FAILEDPERM};
  final static String[] SUFFIX = {"timestamp"};
  final static int[] ISUFFIX = {StatsContainer.TIMESTAMP};
  ArrayList data = new ArrayList();
  String[] headers;
  int[] cindexs;

  TableSorter sorter;

  public int getRowCount() {
    return data.size();
  }

  public int getColumnCount() {
    return headers.length;
  }

  public Object getValueAt(int r, int c) {
    StatsContainer s = (StatsContainer)data.get(r);
    return s.getValueAt(cindexs[c]);
  }

  public String getColumnName(int c) {
    return headers[c];
  }

  void setSorter(TableSorter s) {
    sorter = s;
  }

  void addRow(StatsContainer s) {
    synchronized (sorter) {
      data.add(s);
      // These back-links let the container refresh its own row later through updated().
      s.table = this;
      s.index = data.size() - 1;
      fireTableRowsInserted(s.index, s.index);
    }
  }

  void updatedRow(int index) {
    int nindex = sorter.findCoorespondingIndex(index);
    fireTableRowsUpdated(nindex, nindex);
  }

  /**
   * sindex and eindex are inclusive view positions read through sorter.indexes, so 2 to 4 removes
   * three rows; every row is collected before any removal because each removal shifts later
   * positions in data.
   */
  StatsContainer[] remove(int sindex, int eindex) {
    StatsContainer list[] = new StatsContainer[eindex - sindex + 1];
    synchronized (sorter) {
      for (int index = sindex; index <= eindex; index++) {
        int reali = sorter.indexes[index];
        list[index - sindex] = (StatsContainer)data.get(reali);
      }
      for (int i = 0; i < list.length; i++) {
        int ind = data.indexOf(list[i]);
        data.remove(ind);
        list[i].table = null;
        list[i].index = -1;
      }
      // Fix "index" for other elements.... 
      for (int i = 0; i < data.size(); i++) {
        ((StatsContainer)data.get(i)).index = i;
      }
      fireTableRowsDeleted(sindex, eindex);
      return list;
    }
  }

  void writeEntries(PrintWriter pw) {
    // Writes nothing, not even sort indexes, for an empty list; otherwise it writes lines of up to
    // four hostname:name entries joined by backslash continuations.
    if (data.size() <= 0) {
      return;
    }
    pw.println("entries = \\");
    for (int i = 0; i < data.size(); i++) {
      if (i == 0) {
        pw.print("\t");
      } else if ((i % 4) == 0) {
        pw.print(" \\\n\t");
      } else {
        pw.print(" ");
      }
      StatsContainer s = (StatsContainer)data.get(i);
      pw.print(s.hostname + ":" + s.getName());
    }
    pw.println("");
    sorter.writeSortIndexes(pw);
  }

  void setSortIndexes(int[] sortList) {
    sorter.setSortIndex(sortList);
  }
}
