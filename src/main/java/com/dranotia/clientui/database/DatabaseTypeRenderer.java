/*
 * Shows each database type in the combo by its localized label instead of its key, looked up
 * through property "DatabasePanel.<type>.label".
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.VisualProxy;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class DatabaseTypeRenderer extends DefaultListCellRenderer
{
  public Component getListCellRendererComponent(JList list,
                                                Object value, // value to display
                                                int index, // cell index
                                                boolean isSelected, // is the cell selected
                                                boolean cellHasFocus) // the list and the cell have the focus
  {
    // Null and the none entry skip the lookup and are rendered as given.
    if (value != null && !value.equals(DatabasePanel.DISPLAY_NONE))
    {
      value = VisualProxy._labels.getString(VisualProxy._core.getValue("DatabasePanel." + value + ".label"));
    }
    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }
}
