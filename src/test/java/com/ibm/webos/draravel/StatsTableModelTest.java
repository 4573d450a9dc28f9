/*
 * Puts a TableSorter in front of an IOTableModel, adds rows for two hosts, and checks the
 * descending sort, the row numbers that update events carry through the sorter, and when cells
 * show as RedValue.
 */
package com.ibm.webos.draravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.plugin.IOStats;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.Test;

/** The viewer's tables, headless: the models StatsTable builds for an I/O tab of two entries. */
public class StatsTableModelTest {

    @Test
    public void entriesFillSortAndTurnRed() {
        IOTableModel tm = new IOTableModel();
        TableSorter sorter = new TableSorter(tm);
        tm.setSorter(sorter);
        StatsContainer alpha = new StatsContainer("alpha", "files");
        StatsContainer beta = new StatsContainer("beta", "files");
        tm.addRow(alpha);
        tm.addRow(beta);
        // Sorting descending puts beta first, so alpha is shown at row 1 although added first.
        sorter.sortByColumn(0, false);          // hostname, descending
        assertEquals("beta", sorter.getValueAt(0, 0));
        assertTrue(sorter.getValueAt(0, 1) instanceof RedValue);   // never reported

        final List updates = new ArrayList();
        // Records the first row of each event the sorter passes on.
        sorter.addTableModelListener(e -> updates.add(new Integer(e.getFirstRow())));
        IOStats io = new IOStats("files");
        io.bytes = 309;
        alpha.setStats(io);
        alpha.updated();
        // Alpha is row 0 in the model; the sorter reports the row where it is shown.
        assertEquals(new Integer(1), updates.get(0));             // alpha's row as shown
        assertEquals("files", sorter.getValueAt(1, 1));
        // The byte count appears in the second-to-last column.
        assertEquals(new Long(309), sorter.getValueAt(1, tm.getColumnCount() - 2));
        assertFalse(sorter.getValueAt(1, 8) instanceof RedValue);

        // Column 8 turns red when stale, and setting stats again clears it.
        alpha.setTimestampRed();                // stale
        assertTrue(sorter.getValueAt(1, 8) instanceof RedValue);
        alpha.setStats(io);
        assertFalse(sorter.getValueAt(1, 8) instanceof RedValue);
    }
}
