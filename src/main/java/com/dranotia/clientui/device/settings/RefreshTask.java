/*
 * Refreshes one inactive device through the table's conduit and reports progress as table events.
 * It first fetches the device name, then posts a refreshing message, calls refresh, and posts a
 * finished message.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import java.text.MessageFormat;

class RefreshTask implements Runnable {
	public void run() {
	      try {
	         String name = _table._conduit.callMethod(_editor._device, "getName").stringValue();
	
	         try {
	            // Each message is built from a label pattern such as RefreshingX, with the device
	            // name as its only argument.
	            _table.eventOccurred(_table, MessageFormat.format(VisualProxy._labels.getString("RefreshingX"),
	                             new String[] {name}), 7);
	            _table._conduit.callMethod(_editor._device, "refresh");
	
	            _table.eventOccurred(_table, MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"), 
	                             new String[] {name}), 7);
	         } catch (MethodException me) {
	            _table.eventOccurred(_table, MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), 
	                             new String[] {name}), 5);
	         }
	      } catch (MethodException me) {
	         // without the device name nothing is refreshed
	      }
	      }

		private final MultipleDeviceSettingsTable.InactiveDeviceEditorComponent _editor;
		private final MultipleDeviceSettingsTable _table;

		RefreshTask(MultipleDeviceSettingsTable.InactiveDeviceEditorComponent component) {
		   _editor = component;
		   _table = _editor._table;
		}

}
