/*
 * Keeps a combo box of the saved filters' names in step with MarkVision.Filters in the global
 * persistent data, and broadcasts the chosen filter's terms as event 0. initialize() finds the
 * store, observes the filters entry and passes its current contents to event(), which rebuilds the
 * name-to-terms table and the list on the event thread. A rebuilt list and a user's choice both
 * end in broadcast(), which sends only when the terms differ from the last ones sent.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Chooses one of the saved filters (MarkVision.Filters of the global persistent data) to narrow
 * a device list. The first item means no filter.
 *
 *  Outbounds:	<code>0 (String)</code>: the chosen filter's terms, each ended by "\n";
 *		"true\n" for no filter.
 */
public class FilterSelectionPanel extends MVPanel implements EventListener, ActionListener {
    /**
     * Also the first value of _current, so choosing "no filter" at the start sends nothing.
     */
    static final String NO_FILTER = "true\n";

    JComboBox _filters;
    final String _none = _labels.getString("NoFilter");
    /** The terms of each saved filter by its name. */
    Hashtable _settings = new Hashtable();
    String _persistentData = null;
    /** The terms last broadcast. */
    String _current = NO_FILTER;

    public void initialize() {
        try {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // The first read below goes through event(), the same path later changes take.
            _conduit.addObserver(_persistentData, "MarkVision.Filters", this);
            try {
                event(_persistentData, "MarkVision.Filters",
                    _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters")));
            } catch (MethodException e) {
                // no filters saved yet
            }
        } catch (OutputConduitException e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    /** The saved filters changed: the list follows, and a changed choice is broadcast again. */
    public void event(String dataRef, String category, Element data) {
        // Built off the event thread from the whole Filters entry; if two filters share a name,
        // put keeps the terms of the one iterated last.
        final Hashtable settings = new Hashtable();
        for (ElementIterator i = data.iterator(); i.hasNext();) {
            Element filter = i.next();
            settings.put(filter.getChild("name").stringValue(), FilterPanel.toSettings(filter.getChild("settings")));
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The previous choice is kept when a filter of that name still exists, and
                // otherwise falls back to the no-filter item, as when the chosen filter is deleted
                // or renamed.
                Object selected = _filters.getSelectedItem();
                // Detached so that setModel and setSelectedItem do not fire actionPerformed; the
                // one broadcast() at the end reports the result.
                _filters.removeActionListener(FilterSelectionPanel.this);
                _settings = settings;
                Vector names = new Vector(settings.keySet());
                Collections.sort(names);
                names.insertElementAt(_none, 0);
                _filters.setModel(new DefaultComboBoxModel(names));
                _filters.setSelectedItem(settings.containsKey(selected) ? selected : _none);
                _filters.addActionListener(FilterSelectionPanel.this);
                // With no saved filters there is nothing to choose, so the box stays disabled even
                // on an enabled panel.
                _filters.setEnabled(isEnabled() && settings.size() > 0);
                broadcast();
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        broadcast();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _filters.setEnabled(enabled && _settings.size() > 0);
    }

    public void shutDown() {
        super.shutDown();
        // Stays null when the lookup in initialize() failed, and then nothing was observed.
        if (_persistentData != null)
            _conduit.removeObserver(_persistentData, "MarkVision.Filters", this, new RemoveObserverAdapter());
    }

    void broadcast() {
        Object selected = _filters.getSelectedItem();
        String filter = selected == null || selected.equals(_none) ? NO_FILTER : (String) _settings.get(selected);
        // For example, adding another filter rebuilds the list, but the chosen terms stay the
        // same, so nothing is sent.
        if (!filter.equals(_current)) {
            _current = filter;
            eventOccurred(this, filter, 0);
        }
    }

    public FilterSelectionPanel(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout(5, 0));
        setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        add(new JLabel(_labels.getString("Filter")), BorderLayout.WEST);
        _filters = new JComboBox(new Object[] { _none });
        _filters.getAccessibleContext().setAccessibleName("FilterComboBox");
        // Disabled until event() finds at least one saved filter.
        _filters.setEnabled(false);
        _filters.addActionListener(this);
        add(_filters, BorderLayout.CENTER);
    }
}
