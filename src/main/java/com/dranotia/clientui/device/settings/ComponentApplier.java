/*
 * Runs on the Swing thread after ComponentLoader has built one cell component. It stores the
 * component in the renderer's slot for that column, asks the table model to update that renderer,
 * and then tells the table its state changed.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.util.SortedTableModel;

import javax.swing.JComponent;

class ComponentApplier implements Runnable {
	public void run() {
		   _renderer._components[_column] = _component;
	
		   // handles repaint
		   ((SortedTableModel)_table._table.getModel()).update(_renderer);
		   _table.stateChanged(null);
	      }

		private final int _column;
		private final JComponent _component;
		private final ComponentLoader _loader;
		private final MultipleDeviceSettingsTable.MultipleTableRowRenderer _renderer;
		private final MultipleDeviceSettingsTable _table;

		ComponentApplier(ComponentLoader loader, int column, JComponent component) {
		   _column = column;
		   _component = component;
		   _loader = loader;
		   _renderer = _loader._renderer;
		   _table = _renderer._table;
		}

}
