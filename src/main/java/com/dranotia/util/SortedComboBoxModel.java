package com.dranotia.util;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;

/**
 * A sorted list model with a selected item, for combo boxes. Adding items selects nothing (the
 * fax mode and database type combos are filled first and then set to the current value).
 */
public class SortedComboBoxModel extends SortedListModel implements ComboBoxModel {
    Object _selected;

    public SortedComboBoxModel() {
    }

    public void setSelectedItem(Object item) {
        if (item == null ? _selected != null : !item.equals(_selected)) {
            _selected = item;
            fire(ListDataEvent.CONTENTS_CHANGED, -1, -1);
        }
    }

    public Object getSelectedItem() {
        return _selected;
    }

    public synchronized void removeItem(Object item) {
        super.removeItem(item);
        if (item != null && item.equals(_selected))
            setSelectedItem(getSize() > 0 ? getElementAt(0) : null);
    }

    public synchronized void removeAllItems() {
        super.removeAllItems();
        setSelectedItem(null);
    }
}
