/*
 * Takes a new bidiStatus value for a device row and keeps the row's inactive editor in step with
 * it. It then asks the table model to update the renderer so the row shows the change.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.util.SortedTableModel;

import core.Element;

class InactiveEditorUpdate implements Runnable {
	public void run() {
	   // An inactive status builds the editor only if none exists; any other status shuts down and
	   // clears an existing editor.
	   if (_data.stringValue().equals("bidiInactive")) {
		          if (_renderer._inactiveEditor == null)
		             _renderer._inactiveEditor = new MultipleDeviceSettingsTable.InactiveDeviceCellEditor(_table, _renderer._device, _renderer);
		       }
		       else if (_renderer._inactiveEditor != null) {
		          // cleanup
		          _renderer._inactiveEditor.shutDown();   
		          // Clearing the field lets a later bidiInactive status build a fresh editor,
		          // because an editor is only created while the field is null.
		          _renderer._inactiveEditor = null;
		       }

		       ((SortedTableModel)_table._table.getModel()).update(_renderer);
	      }

		private final MultipleDeviceSettingsTable.MultipleTableRowRenderer _renderer;
		private final Element _data;
		private final MultipleDeviceSettingsTable _table;

		InactiveEditorUpdate(MultipleDeviceSettingsTable.MultipleTableRowRenderer renderer, Element data) {
		   _data = data;
		   _renderer = renderer;
		   _table = renderer._table;
		}

}
