/*
 * Connects the refresh button of an inactive device editor to that editor's onRefresh, using the
 * editor it was built with and ignoring the event's details.
 */
package com.dranotia.clientui.device.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {

   /**
    * Called when the refresh button is pushed.
    */
   public void actionPerformed(ActionEvent e) {
      _component.onRefresh();
   }

   private final MultipleDeviceSettingsTable.InactiveDeviceEditorComponent _component;

   RefreshActionListener(MultipleDeviceSettingsTable.InactiveDeviceEditorComponent component) {
      _component = component;
   }
}
