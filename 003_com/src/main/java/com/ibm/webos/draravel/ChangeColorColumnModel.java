/*
 * Column model that sets one shared ColorRenderer on each column as the column is added.
 */
package com.ibm.webos.draravel;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class ChangeColorColumnModel extends DefaultTableColumnModel {
  ColorRenderer cr = new ColorRenderer();

  public void addColumn(TableColumn tc) {
    tc.setCellRenderer(cr);
    super.addColumn(tc);
  }
}
