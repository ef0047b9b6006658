package com.dranotia.util;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;

/** A sorted list model with a selected item, for combo boxes. */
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

    public synchronized void addItem(Object item) {
        super.addItem(item);
        if (_selected == null && getSize() == 1)
            setSelectedItem(item);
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
