/*
 * Renders status table cells: values that are already Swing components are returned directly, and
 * all other values go through the default label renderer; each result is enabled or disabled to
 * match the table.
 */
package com.dranotia.clientui.schedule;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class StatusCellRenderer extends DefaultTableCellRenderer {
	private final ScheduleStatusPanel statusPanel;

	StatusCellRenderer(ScheduleStatusPanel parent) {
		statusPanel = parent;
	}


	public Component getTableCellRendererComponent(JTable table, Object value,
													boolean isSelected, 
													boolean hasFocus, 
													int row, int column) {
		Component component;
		// Component values are rendered as they are; others never draw the focus border
		if (value instanceof Component) {
			component = (Component)value;
		} else {
			component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		}
		// Applies to both branches, so a disabled table greys out embedded components too; for
		// Component values this changes the stored cell value itself.
		component.setEnabled(table.isEnabled());
		return component;
	}

}
