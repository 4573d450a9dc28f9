/*
 * Wraps a table in a scroll pane and keeps its model and a display name, which both toString and
 * getName return.
 */
package com.ibm.webos.draravel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class Tab extends JScrollPane implements ActionListener{

    String name;
    BaseTableModel tablemodel;
    JMenu menu;
    JTable table;

    public String toString()  {
	return name;
    }

    public String getName() {
	return name;
    }

    Tab(String name,JTable jt, BaseTableModel tm) {
	// Passing the table to the JScrollPane constructor makes it the scrolled view.
	super(jt);

	this.name = name;
	table = jt;
	tablemodel = tm;
    }

    public void actionPerformed(ActionEvent event) {
    }



}
