/*
 * Runs on the Swing thread after ComponentsLoader has built a row's components. It copies each
 * component from the name-to-component map into the renderer's array, then asks the table model to
 * update the renderer once.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.util.SortedTableModel;

import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;

class ComponentsApplier implements Runnable {
	public void run() {
		   Iterator elems = _model.keySet().iterator();
	
		   while (elems.hasNext()) {
		      // store the component;
		      String key = (String)elems.next();
		      // The slot is the key's position in the table's _params list, so the third parameter
		      // fills _components[2].
		      _renderer._components[_table._params.indexOf(key)] = (JComponent)_model.get(key);
		   }
	
		   // handles repaint
		   ((SortedTableModel)_table._table.getModel()).update(_renderer);
	      }

		private final HashMap _model;
		private final MultipleDeviceSettingsTable.MultipleTableRowRenderer _renderer;
		private final MultipleDeviceSettingsTable _table;
		private final ComponentsLoader _loader;

		ComponentsApplier(ComponentsLoader loader, HashMap model) {
		   _model = model;
		   _loader = loader;
		   _renderer = _loader._renderer;
		   _table = _renderer._table;
		}

}
