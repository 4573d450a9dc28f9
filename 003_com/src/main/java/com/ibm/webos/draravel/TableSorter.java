package com.ibm.webos.draravel;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public 
class TableSorter extends TableMap {

    int             indexes [];
    Vector          sortingColumns = new Vector();
    boolean         ascending = true;
    int compares;

    public TableSorter() {
      indexes = new int[0]; // for consistency
    }

    public TableSorter(TableModel model) {
        setModel(model);
    }

  public void setModel(TableModel model) {
    super.setModel(model);
    reallocateIndexes();
  }
  
  /*
    append sort-columns array for this tab
  */
  public void writeSortIndexes(PrintWriter p) {
    if (sortingColumns.size() <= 0)
      return;

    p.print("sort-columns =");

    for (int i = 0; i < sortingColumns.size(); i++) {
      p.print(" ");
      p.print(((Integer)sortingColumns.elementAt(i)).intValue());
    }
    p.println("");
  }
  
  public void setSortIndex(int[] sortIndex) { 
    
    for (int i = (sortIndex.length - 1); i >= 0; i--) {
      sortByColumn(sortIndex[i],true);
    }
  }

    public int compareRowsByColumn(int row1, int row2, int column) {
      Class type = model.getColumnClass(column);
      TableModel data = model;

      // Check for nulls.

      Object o1 = data.getValueAt(row1, column);
      Object o2 = data.getValueAt(row2, column);

      // If both values are null
      // return 0
      if (o1 == null && o2 == null) {
	return 0;
      } 
      else if (o1 == null) { // Define null less than everything. 
	return -1;
      } 
      else if (o2 == null) { 
	return 1;
      }

      if (type.getSuperclass() == Number.class) {
	double n1 = ((Number)data.getValueAt(row1, column)).doubleValue();
	double n2 = ((Number)data.getValueAt(row2, column)).doubleValue();
	if (n1 < n2)
	  return -1;
	else if (n1 > n2)
	  return 1;
	else 
	  return 0;
      } else if (type == Date.class) {
	long d1 = ((Date)data.getValueAt(row1, column)).getTime();
	long d2 = ((Date)data.getValueAt(row2, column)).getTime();
	if (d1 < d2)
	  return -1;
	else if (d1 > d2)
	  return 1;
	else
	  return 0;
      } else if (type == String.class) {
	int result = ((String)data.getValueAt(row1, column)).compareTo((String)data.getValueAt(row2, column));
	if (result < 0)
	  return -1;
	else if (result > 0)
	  return 1;
	else
	  return 0;
      } else if (type == Boolean.class) {
	boolean b1 = ((Boolean)data.getValueAt(row1, column)).booleanValue();
	boolean b2 = ((Boolean)data.getValueAt(row2, column)).booleanValue();
	if (b1 == b2)
	  return 0;
	else if (b1) // Define false < true
	  return 1;
	else
	  return -1;
      } else {
	int result = data.getValueAt(row1, column).toString().compareTo(data.getValueAt(row2, column).toString());
	if (result < 0)
	  return -1;
	else if (result > 0)
	  return 1;
	else
	  return 0;
      }
    }

    public int compare(int row1, int row2) {
       compares++;
       for (int level = 0; level < sortingColumns.size(); level++) {
         Integer column = (Integer)sortingColumns.elementAt(level);
         int result = compareRowsByColumn(row1, row2, column.intValue());
         if (result != 0) {
             return ascending ? result : -result;
         }
       }
       return 0;
    }

    public synchronized void reallocateIndexes() {
        int rowCount = model.getRowCount();

        // Set up a new array of indexes with the right number of elements
        // for the new data model.
        indexes = new int[rowCount];

        // Initialise with the identity mapping.
       for (int row = 0; row < rowCount; row++) {
            indexes[row] = row;
        }
    }

    public synchronized void tableChanged(TableModelEvent e) {
      if (e.getType() != TableModelEvent.UPDATE) {
        reallocateIndexes();
      sort(this);
        super.tableChanged(new TableModelEvent(this));
      }
      else {
        // send it on only
        super.tableChanged(e);
      }
    }

    synchronized int findCoorespondingIndex(int index) {
      int rowCount = indexes.length;
      for (int i=0; i<rowCount; i++) {
        if (indexes[i] == index)
              return i;
      }
        // Not found!
       for (int j=0; j<indexes.length; j++) {
      System.out.print(",indexes["+j+"]="+indexes[j]);
       }
        throw new IllegalStateException("Couldn't find reference to row "+index);
    }

    public synchronized void checkModel() {
        if (indexes.length != model.getRowCount()) {
             System.err.println("Sorter not informed of a change in model.");
             try { throw new Throwable(); } catch (Throwable e) { e.printStackTrace(System.err); }        }
    }


    // This is a home-grown implementation which we have not had time
    // to research - it may perform poorly in some circumstances. It
    // requires twice the space of an in-place algorithm and makes
    // NlogN assigments shuttling the values between the two
    // arrays. The number of compares appears to vary between N-1 and
    // NlogN depending on the initial order but the main reason for
    // using it here is that, unlike qsort, it is stable.
    public synchronized void sort(Object sender) {
      checkModel();
      compares = 0;
      shuttlesort((int[])indexes.clone(), indexes, 0, indexes.length);
    }

    public synchronized void n2sort() {
        for (int i = 0; i < getRowCount(); i++) {
            for (int j = i+1; j < getRowCount(); j++) {
                if (compare(indexes[i], indexes[j]) == -1) {
                    swap(i, j);
                }
            }
        }
    }

  // This is a home-grown implementation which we have not had time
  // to research - it may perform poorly in some circumstances. It
  // requires twice the space of an in-place algorithm and makes
  // NlogN assigments shuttling the values between the two
  // arrays. The number of compares appears to vary between N-1 and
  // NlogN depending on the initial order but the main reason for
  // using it here is that, unlike qsort, it is stable.
  public synchronized void shuttlesort(int from[], int to[], int low,
					   int high) {
    if (high - low < 2) {
      return;
    }
    int middle = (low + high)/2;
    shuttlesort(to, from, low, middle);
    shuttlesort(to, from, middle, high);
    
    int p = low;
    int q = middle;
    
    /* This is an optional short-cut; at each recursive call,
       check to see if the elements in this subset are already
       ordered.  If so, no further comparisons are needed; the
       sub-array can just be copied.  The array must be copied rather
       than assigned otherwise sister calls in the recursion might
       get out of sinc.  When the number of elements is three they
       are partitioned so that the first set, [low, mid), has one
       element and and the second, [mid, high), has two. We skip the
       optimisation when the number of elements is three or less as
       the first compare in the normal merge will produce the same
       sequence of steps. This optimisation seems to be worthwhile
       for partially ordered lists but some analysis is needed to
       find out how the performance drops to Nlog(N) as the initial
       order diminishes - it may drop very quickly.  */

    if (high - low >= 4 && compare(from[middle-1], from[middle]) <= 0) {
      for (int i=low; i<high; i++) {
	to[i] = from[i];
      }
      return;
    }
    
    // A normal merge. 
    
    for (int i = low; i < high; i++) {
      if (q >= high || (p < middle && compare(from[p], from[q]) <= 0)) {
	to[i] = from[p++];
      }
      else {
	to[i] = from[q++];
      }
    }
  }

    public synchronized void swap(int i, int j) {
        int tmp = indexes[i];
        indexes[i] = indexes[j];
        indexes[j] = tmp;
    }

    // The mapping only affects the contents of the data rows.
    // Pass all requests to these rows through the mapping array: "indexes".

    public synchronized Object getValueAt(int aRow, int aColumn) {
        checkModel();
        return model.getValueAt(indexes[aRow], aColumn);
    }

    public synchronized void setValueAt(Object aValue, int aRow, int aColumn) {
        checkModel();
      model.setValueAt(aValue, indexes[aRow], aColumn);
    }


    public synchronized void sortByColumn(int column) {
      sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean preserveOrder) {
      ascending = preserveOrder;
      if (sortingColumns.size() > 2)  {
        sortingColumns.removeElementAt (2);
      }
      Integer columnInt = new Integer (column);
      int alreadySortedSlot = sortingColumns.indexOf(columnInt);

      if (alreadySortedSlot >  -1) {
        sortingColumns.removeElementAt(alreadySortedSlot);
      }
      sortingColumns.insertElementAt (new Integer (column), 0);
      sort(this);
      super.tableChanged(new TableModelEvent(this));
    }
    
// Add a mouse listener to the Table to trigger a table sort
// when a column heading is clicked in the JTable.
    public void addMouseListenerToHeaderInTable(JTable table) { 
        final TableSorter sorter = this;
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = tableView.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);
              if (e.getClickCount() == 1 && column != -1) {
                    if ((e.getModifiers() & InputEvent.SHIFT_MASK) == 0) { 
                      sorter.sortByColumn(column,true);
                    }
                  else {
                    // shift-click sorts in descending order
                    sorter.sortByColumn(column, false);
                  }

                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }
}
