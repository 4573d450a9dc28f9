/*
 * Chooses cell colours by the runtime type of the cell value. Four preconfigured renderers handle
 * the disabled, suspended, auto-suspended and red marker types, and anything else falls back to
 * default rendering. StatsContainer supplies these wrapped values according to task status or
 * timestamp staleness.
 */
package com.ibm.webos.draravel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class DebugRenderer extends DefaultTableCellRenderer {
  /**
   * Each delegate serves one marker type; it is coloured once in the constructor and reused for
   * every cell.
   */
  DefaultTableCellRenderer redrend = new DefaultTableCellRenderer();
  DefaultTableCellRenderer disabledrend = new DefaultTableCellRenderer();
  DefaultTableCellRenderer suspendrend = new DefaultTableCellRenderer();
  DefaultTableCellRenderer autosuspendrend = new DefaultTableCellRenderer();

  DebugRenderer() {
    redrend.setBackground(Color.red);
    redrend.setForeground(Color.white);
    disabledrend.setForeground(Color.magenta);
    suspendrend.setForeground(Color.orange);
    autosuspendrend.setForeground(Color.cyan);
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // The checks run in this order and the first match wins; a value of none of these marker types
    // gets the default look.
    if (value instanceof DisabledValue) {
      return disabledrend.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
    } else if (value instanceof SuspendedValue) {
      return suspendrend.getTableCellRendererComponent(table, value, isSelected,
          hasFocus, row, column);
    } else if (value instanceof AutoSuspendedValue) {
      return autosuspendrend.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
    } else if (value instanceof RedValue) {
      return redrend.getTableCellRendererComponent(table, value, isSelected,
          hasFocus, row, column);
    } else {
      return super.getTableCellRendererComponent(table, value, isSelected,
          hasFocus, row, column);
    }
  }
}
