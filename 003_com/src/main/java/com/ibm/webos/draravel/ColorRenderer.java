/*
 * A Swing table cell renderer whose override hands every cell to the default renderer unchanged.
 */
package com.ibm.webos.draravel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ColorRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass sets this label's text, selection colors and focus border, then
			// returns the renderer itself.
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
