/*
 * Loads a whole device row off the Swing thread. It reports the device's bidiStatus to the
 * renderer, builds the components for the given parameters, and passes a non-empty result to a
 * ComponentsApplier on the Swing thread.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;

import core.StringElem;

import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

class ComponentsLoader implements Runnable {
	public void run() {
	      try {
	         _renderer.event(_renderer._device, "bidiStatus", 
		                     _table._conduit.getData(_renderer._device + ".bidiStatus"));
		      } catch (GetDataException gde) {
		         _renderer.event(_renderer._device, "bidiStatus", 
	                             new StringElem("bidiInactive"));
	      }
	
		      HashMap model = _table.createComponents(_renderer._device, _params, _renderer);

		      // An empty map or a shut-down table skips the update, but decrementCalls runs either
		      // way.
		      if (model.size() > 0 && !_table._shutDown) {
		         SwingUtilities.invokeLater(new ComponentsApplier(this, model));
		      }
	      _table.decrementCalls();
	      }

		private final LinkedList _params;
		final MultipleDeviceSettingsTable.MultipleTableRowRenderer _renderer;
		private final MultipleDeviceSettingsTable _table;

		ComponentsLoader(MultipleDeviceSettingsTable.MultipleTableRowRenderer renderer, LinkedList params) {
		   _params = params;
		   _renderer = renderer;
		   _table = renderer._table;
		}

}
