/*
 * Items live in a Vector kept in collator order: each is placed by binary search, and every change
 * fires ListDataEvents to the listeners added through the ListModel methods. Because the class
 * extends DefaultListSelectionModel, the same object also holds the selection, which
 * setItemChanged restores after moving an item. A Component item carries a shared "text" listener
 * while it is in the model, and that listener moves the item on the event thread. Changes and
 * reads are synchronized on the model, and listeners run on the thread that made the change.
 */
package com.dranotia.util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.Collection;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model that keeps its items sorted by their text (toString(), ignoring case). It is also a
 * selection model, so a list can use one object for both: the list's UI moves the selection when
 * items are inserted or removed, and the selection stays on the same items. Items that are
 * components (labels, say) move to their new place when their text changes.
 */
public class SortedListModel extends DefaultListSelectionModel implements ListModel {
    /**
     * Always sorted by compare(); insertionIndex's binary search depends on this, so a subclass
     * that touches the Vector directly must keep the order.
     */
    protected Vector _items = new Vector();

    private final EventListenerList _dataListeners = new EventListenerList();

    /**
     * Uses the default locale; with SECONDARY strength, set in the constructor, case is ignored
     * but accents still count.
     */
    private final Collator _collator = Collator.getInstance();

    /**
     * One listener instance is shared by all component items, so removal can detach it by
     * identity.
     */
    private final PropertyChangeListener _textListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent e) {
            Runnable move = new Runnable() {
                public void run() {
                    setItemChanged(e.getSource());
                }
            };
            // A text change may come from any thread, but moving the item changes the model and
            // the selection, so it runs on the event thread; if queued and the item is removed
            // meanwhile, setItemChanged finds index -1 and returns.
            if (SwingUtilities.isEventDispatchThread())
                move.run();
            else
                SwingUtilities.invokeLater(move);
        }
    };

    public SortedListModel() {
        _collator.setStrength(Collator.SECONDARY);
    }

    protected int compare(Object a, Object b) {
        // String.valueOf lets a null item sort as the text "null".
        return _collator.compare(String.valueOf(a), String.valueOf(b));
    }

    /** The index where the item goes: after all items that sort before it or equal to it. */
    int insertionIndex(Object item) {
        int low = 0, high = _items.size();
        while (low < high) {
            // Unsigned shift halves the sum without overflow; for items a, b, b, c and a new b:
            // mid 2 (b, <=0) gives low 3, mid 3 (c, >0) gives high 3, so the result is 3, after
            // the equal items.
            int mid = (low + high) >>> 1;
            if (compare(_items.get(mid), item) <= 0)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    public synchronized void addItem(Object item) {
        int index = insertionIndex(item);
        // Inserted before firing, so listeners that read getElementAt see the new item.
        _items.insertElementAt(item, index);
        if (item instanceof Component)
            ((Component) item).addPropertyChangeListener("text", _textListener);
        // A one-item interval, so the list's UI shifts only the indexes after it.
        fire(ListDataEvent.INTERVAL_ADDED, index, index);
    }

    public void addItems(Collection items) {
        // Each item is inserted and announced on its own; the whole call is not synchronized, so
        // other changes can fall between items.
        Object[] all = items.toArray();
        for (int i = 0; i < all.length; i++)
            addItem(all[i]);
    }

    public synchronized void removeItem(Object item) {
        // indexOf matches by equals; the first equal item is removed, and an absent item changes
        // nothing and fires nothing.
        int index = _items.indexOf(item);
        if (index >= 0) {
            _items.removeElementAt(index);
            if (item instanceof Component)
                ((Component) item).removePropertyChangeListener("text", _textListener);
            fire(ListDataEvent.INTERVAL_REMOVED, index, index);
        }
    }

    public synchronized void removeAllItems() {
        int size = _items.size();
        if (size > 0) {
            for (int i = 0; i < size; i++)
                if (_items.get(i) instanceof Component)
                    ((Component) _items.get(i)).removePropertyChangeListener("text", _textListener);
            _items.removeAllElements();
            // A single event covers the whole old range 0 to size-1.
            fire(ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
        }
    }

    /** The item's text changed: it moves to its new place, selected as it was. */
    public synchronized void setItemChanged(Object item) {
        int index = _items.indexOf(item);
        if (index < 0)
            return;
        // Read before the removal event, which can change the selection at this index.
        boolean selected = isSelectedIndex(index);
        _items.removeElementAt(index);
        fire(ListDataEvent.INTERVAL_REMOVED, index, index);
        // Computed after the removal, so the item is not compared with itself.
        int to = insertionIndex(item);
        _items.insertElementAt(item, to);
        fire(ListDataEvent.INTERVAL_ADDED, to, to);
        // Whatever the two events did to the selection at the new index, it is set to the item's
        // old state.
        if (selected && !isSelectedIndex(to))
            addSelectionInterval(to, to);
        else if (!selected && isSelectedIndex(to))
            removeSelectionInterval(to, to);
    }

    public synchronized int getIndexOf(Object item) {
        return _items.indexOf(item);
    }

    public synchronized int getSize() {
        return _items.size();
    }

    public synchronized Object getElementAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        return index >= 0 && index < _items.size() ? _items.get(index) : null;
    }

    public void addListDataListener(ListDataListener l) {
        _dataListeners.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        _dataListeners.remove(ListDataListener.class, l);
    }

    protected void fire(int type, int index0, int index1) {
        ListDataEvent event = new ListDataEvent(this, type, index0, index1);
        ListDataListener[] listeners = _dataListeners.getListeners(ListDataListener.class);
        // Listeners are called last-added first; CONTENTS_CHANGED, such as SortedComboBoxModel's
        // (-1, -1) event, goes to contentsChanged.
        for (int i = listeners.length - 1; i >= 0; i--) {
            if (type == ListDataEvent.INTERVAL_ADDED)
                listeners[i].intervalAdded(event);
            else if (type == ListDataEvent.INTERVAL_REMOVED)
                listeners[i].intervalRemoved(event);
            else
                listeners[i].contentsChanged(event);
        }
    }
}
