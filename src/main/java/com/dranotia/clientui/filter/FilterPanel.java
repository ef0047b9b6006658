/*
 * Edits one saved filter. The name field and the conditions panel report their edits to this
 * panel, which keeps the current terms in _settings and tells its own listeners about changes (2)
 * and completeness (9/10). synchronize() posts a FilterSave. It makes the name unique among the
 * stored filters, splits the terms into a list and writes them with putData. The first save of a
 * new filter also picks a Filter<N> reference and starts observing it. Every stored change, this
 * panel's own saves included, comes back through event(), which records the saved state that Undo
 * restores.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editor of one saved filter: its name, its conditions (a MultipleFilterPanel with Load and
 * Save) and an Undo button. synchronize() saves it under MarkVision.Filters in the global
 * persistent data (FilterSave); a new filter gets its reference on the first save and is
 * observed from then on.
 *
 *  Outbounds:	<code>1 (String)</code>: the filter's reference, after its first save.
 *		<code>2</code>: changed.  <code>3</code>: back to the saved state.
 *		<code>9</code>/<code>10</code>: incomplete/complete (a name and a whole filter).
 */
public class FilterPanel extends MVPanel implements EventListener, DocumentListener {
    JTextField _name = new JTextField(30);
    VisualProxy _filterPanel;
    JButton _undoButton;
    /**
     * Id of the global persistent data, read in initialize(); every getData and putData of the
     * filters goes to it.
     */
    String _persistentData = null;
    /**
     * Stays true until the first save picks _filter; shutDown removes an observer only once this
     * is false.
     */
    boolean _newFilter = true;
    /** The filter's reference (Filter<N>) once saved. */
    String _filter = null;
    /** The filter's terms, each ended by "\n". */
    String _settings = "false\n";
    /**
     * Last completeness reported by the conditions panel (event 9 or 10); restore() sets it back
     * to true.
     */
    boolean _filterComplete = true;
    /** The stored name and terms, which Undo brings back. */
    String _savedName = "";
    String _savedSettings = "false\n";

    public void initialize() {
        try {
            // If the rule fails, the panel is disabled later on the event thread, where Swing
            // components are changed.
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
        } catch (RuleException e) {
            // without the persistent store the filter can't be saved
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    /** The stored filter changed (it was saved here or elsewhere). */
    public void event(String dataRef, String category, Element data) {
        // Both values are read on the calling thread and only the Swing updates are deferred;
        // toSettings joins the stored list back into newline-terminated terms.
        final String name = data.getChild("name").stringValue();
        final String settings = toSettings(data.getChild("settings"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The saved state is recorded before restore(), so Undo returns to what was stored
                // last, whether it was saved here or elsewhere.
                _savedName = name;
                _savedSettings = settings;
                restore(name, settings);
            }
        });
    }

    public boolean eventOccurred(Object source, Object data, int type) {
        // Only the conditions panel's events are handled here; any other source or type goes on to
        // MVPanel's listeners.
        if (source == _filterPanel) {
            switch (type) {
                case 0:
                    // Event 0 carries the whole new terms string, which is kept for saving and
                    // reported as a change before completeness is checked again.
                    _settings = (String) data;
                    super.eventOccurred(this, new String(), 2);
                    broadcastComplete();
                    return true;
                case 9:
                case 10:
                    // 9 means incomplete and 10 complete; broadcastComplete combines this flag
                    // with the name and the terms.
                    _filterComplete = type == 10;
                    broadcastComplete();
                    return true;
            }
        }
        return super.eventOccurred(source, data, type);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _name.setEnabled(enabled);
        ((JComponent) _filterPanel).setEnabled(enabled);
        _undoButton.setEnabled(enabled);
    }

    public void synchronize(SynchronizationListener listener) {
        // The save runs through the conduit, and the monitor created here reports its outcome to
        // the listener.
        _conduit.post(new FilterSave(new SynchronizationMonitor(this, listener)));
    }

    public void shutDown() {
        super.shutDown();
        _filterPanel.shutDown();
        // An unsaved filter was never observed, so there is no observer to remove.
        if (!_newFilter)
            _conduit.removeObserver(_persistentData, "MarkVision.Filters." + _filter, this, new RemoveObserverAdapter());
    }

    public void insertUpdate(DocumentEvent e) {
        nameChanged();
    }

    public void removeUpdate(DocumentEvent e) {
        nameChanged();
    }

    public void changedUpdate(DocumentEvent e) {
        nameChanged();
    }

    /** A reference no saved filter uses: one above the highest Filter<N>. */
    String getUniqueReference() {
        // Example: stored Filter1 and Filter4 leave index at 4 and give Filter5; with no stored
        // filters, or when getData fails, index stays 0 and Filter1 is returned.
        int index = 0;
        try {
            Enumeration refs = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters")).getChildNames();
            while (refs.hasMoreElements()) {
                int current = Integer.parseInt(((String) refs.nextElement()).substring("Filter".length()));
                if (current > index)
                    index = current;
            }
        } catch (MethodException e) {
            // no filters saved yet
        }
        return "Filter" + (index + 1);
    }

    void nameChanged() {
        super.eventOccurred(this, new String(), 2);
        broadcastComplete();
    }

    void broadcastComplete() {
        // Complete (10) needs a complete conditions panel, a name that isn't blank and terms other
        // than "false\n", the empty filter a new panel starts with; a name of only spaces gives 9.
        super.eventOccurred(this, new String(),
            _filterComplete && _name.getText().trim().length() > 0 && !_settings.equals("false\n") ? 10 : 9);
    }

    /** Shows the name and terms without reporting them as a change. */
    void restore(String name, String settings) {
        // With the document listener detached, setText doesn't fire nameChanged, which would
        // report the restored state as a change (2).
        _name.getDocument().removeDocumentListener(this);
        _name.setText(name);
        _name.getDocument().addDocumentListener(this);
        _settings = settings;
        _filterComplete = true;
        // The conditions panel gets the same terms, so it and _settings agree; then 3 reports the
        // saved state and completeness is broadcast again.
        _filterPanel.refresh(settings);
        super.eventOccurred(this, new String(), 3);
        broadcastComplete();
    }

    /**
     * Example: a list holding "a" and "EQUAL" becomes "a\nEQUAL\n"; an empty list gives "".
     */
    static String toSettings(Element terms) {
        StringBuffer settings = new StringBuffer();
        for (ElementIterator i = terms.iterator(); i.hasNext();)
            settings.append(i.next().stringValue()).append("\n");
        return settings.toString();
    }

    public FilterPanel(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        namePanel.setBackground(Color.white);
        namePanel.add(new JLabel(_labels.getString("Name")));
        _name.getAccessibleContext().setAccessibleName("FilterName");
        _name.getDocument().addDocumentListener(this);
        namePanel.add(_name);
        add(namePanel, BorderLayout.NORTH);

        Hashtable props = new Hashtable(3);
        // The conditions panel starts from the same terms as _settings, which is "false\n" for a
        // new filter.
        props.put("Settings", _settings);
        props.put("LoadAndSave", Boolean.TRUE);
        props.put("DeviceType", Boolean.TRUE);
        _filterPanel = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel", props);
        _filterPanel.registerForEvent(0, this);
        _filterPanel.registerForEvent(9, this);
        _filterPanel.registerForEvent(10, this);
        add((JComponent) _filterPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(Color.white);
        // a new filter has nothing saved to go back to, so the button empties it
        _undoButton = new JButton(_labels.getString("Reset"));
        _undoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Brings back the last saved name and terms; before the first save these are ""
                // and "false\n".
                restore(_savedName, _savedSettings);
            }
        });
        buttons.add(_undoButton);
        add(buttons, BorderLayout.SOUTH);
    }

    class FilterSave implements Runnable {
        private final SynchronizationMonitor monitor;

        public void run() {
            String typedName;
            // i is the next counter to try. A clash gives "name (2)", then "name (3)" and so on,
            // until no other stored filter has the name.
            int i = 2;
            String name = _name.getText();
            try {
                // If the stored filters can't be read, the typed name is saved unchanged.
                Element filters = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters"));
                typedName = _name.getText();
                // Append a counter until no other stored filter carries the same name
                boolean clash = true;
                while (clash) {
                    clash = false;
                    Enumeration childNames = filters.getChildNames();
                    while (childNames.hasMoreElements() && !clash) {
                        String reference = (String) childNames.nextElement();
                        // The filter's own stored entry is skipped, so saving it again under its
                        // own name is not a clash.
                        if (!_newFilter && reference.equals(_filter)) {
                            continue;
                        }
                        clash = name.equals(filters.getChild(reference).getChild("name").stringValue());
                    }
                    if (clash) {
                        // Example: typed "Color" with "Color" and "Color (2)" stored. The first
                        // pass clashes and tries "Color (2)", the second clashes and tries "Color
                        // (3)", and the third finds no clash.
                        name = typedName + " (" + i + ")";
                    }
                    i++;
                }
            } catch (MethodException e) {
            }
            MapElem entry = new MapElem();
            entry.addChild("name", new StringElem(name));
            ListElem settings = new ListElem();
            // Each newline-terminated line of the settings becomes one list entry
            StringTokenizer tokens = new StringTokenizer(_settings, "\n", true);
            String line = "";
            // Because the delimiters are returned, each "\n" closes one entry; two newlines in a
            // row store an empty entry, and text after the last newline is not stored.
            while (tokens.hasMoreTokens()) {
                String nextToken = tokens.nextToken();
                if (nextToken.equals("\n")) {
                    settings.add(line);
                    line = "";
                } else {
                    line = nextToken;
                }
            }
            entry.addChild("settings", settings);
            String savedName;
            if (_newFilter) {
                // A new filter takes its reference and is observed before its first putData, so
                // that write comes back through event() like every later one.
                _filter = getUniqueReference();
                _newFilter = false;
                try {
                    _conduit.addObserver(_persistentData, "MarkVision.Filters." + _filter, FilterPanel.this);
                } catch (AddObserverException e) {
                    SwingUtilities.invokeLater(new ObservingError());
                }
                // name is reassigned in the loop, so the runnable reads this copy, which is
                // assigned only once.
                savedName = name;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // On the event thread, event 1 passes the new reference to listeners, the
                        // Reset button becomes Undo, and the name field shows the possibly
                        // numbered name without reporting a change.
                        eventOccurred(this, _filter, 1);
                        _undoButton.setText(VisualProxy._labels.getString("Undo"));
                        _name.getDocument().removeDocumentListener(FilterPanel.this);
                        _name.setText(savedName);
                        _name.getDocument().addDocumentListener(FilterPanel.this);
                        // The putData is posted after the event-thread updates, so the write
                        // follows them.
                        _conduit.post(new Runnable() {
                            public void run() {
                                monitor.incrementCalls();
                                _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("Filters." + _filter).add(entry), monitor);
                                monitor.finalCall();
                            }
                        });
                    }
                });
                return;
            }
            // The monitor is told of the putData before it is made, and finalCall marks that no
            // more calls follow.
            monitor.incrementCalls();
            _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("Filters." + _filter).add(entry), monitor);
            monitor.finalCall();
        }

        FilterSave(SynchronizationMonitor monitor) {
            this.monitor = monitor;
        }
    }

    /**
     * Runs on the event thread when the saved filter can't be observed: like the other panels whose
     * conduit calls fail, the editor is disabled.
     */
    class ObservingError implements Runnable {
        public void run() {
            setEnabled(false);
        }
    }
}
