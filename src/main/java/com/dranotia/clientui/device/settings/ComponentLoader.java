/*
 * Builds the component for one column of a device row off the Swing thread, then hands it to a
 * ComponentApplier queued on the Swing thread.
 */
package com.dranotia.clientui.device.settings;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class ComponentLoader implements Runnable {
	public void run() {
	      JComponent render = _table.createComponent(_renderer._device, (String)_table._params.get(_column), _renderer);
	
	  // A null component, or a table already shut down, queues nothing, but decrementCalls still
	  // runs afterward.
	  if (render != null && !_table._shutDown) {
	     SwingUtilities.invokeLater(new ComponentApplier(this, _column, render));
	  }
	  _table.decrementCalls();
	  }

		private final int _column;
		final MultipleDeviceSettingsTable.MultipleTableRowRenderer _renderer;
		private final MultipleDeviceSettingsTable _table;

		ComponentLoader(MultipleDeviceSettingsTable.MultipleTableRowRenderer renderer, int sortedColumn) {
		   _column = sortedColumn;
		   _renderer = renderer;
		   _table = renderer._table;
		}

}
