package com.ibm.webos.draravel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 *  Tab: used for holding each individual card.
 */
class Tab extends JScrollPane implements ActionListener {

		String name;
		BaseTableModel tablemodel;
		JMenu menu;
		JTable table;

/**
   * Returns the tab name, so the tab shows by name in lists.
   *
   * @return Name of the tab.
   */
  public String toString() {return name;}
  public String getName() {return name;}
  
  Tab( String name, JTable jt, BaseTableModel tm) { 
    super(jt);  // table gets scrolling properties
    
    this.name = name; 
    table = jt;
    tablemodel = tm;
  }

  public void actionPerformed(ActionEvent event) {
    
  }
}
