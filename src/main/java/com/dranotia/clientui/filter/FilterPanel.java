package com.dranotia.clientui.filter;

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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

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
 * persistent data (FilterPanel$8); a new filter gets its reference on the first save and is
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
    String _persistentData = null;
    boolean _newFilter = true;
    /** The filter's reference (Filter<N>) once saved. */
    String _filter = null;
    /** The filter's terms, each ended by "\n". */
    String _settings = "false\n";
    boolean _filterComplete = true;
    /** The stored name and terms, which Undo brings back. */
    String _savedName = "";
    String _savedSettings = "false\n";

    public void initialize() {
        try {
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
        final String name = data.getChild("name").stringValue();
        final String settings = toSettings(data.getChild("settings"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _savedName = name;
                _savedSettings = settings;
                restore(name, settings);
            }
        });
    }

    public boolean eventOccurred(Object source, Object data, int type) {
        if (source == _filterPanel) {
            switch (type) {
                case 0:
                    _settings = (String) data;
                    super.eventOccurred(this, new String(), 2);
                    broadcastComplete();
                    return true;
                case 9:
                case 10:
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
        _conduit.post(new FilterPanel$8(this, new SynchronizationMonitor(this, listener)));
    }

    public void shutDown() {
        super.shutDown();
        _filterPanel.shutDown();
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
        super.eventOccurred(this, new String(),
            _filterComplete && _name.getText().trim().length() > 0 && !_settings.equals("false\n") ? 10 : 9);
    }

    /** Shows the name and terms without reporting them as a change. */
    void restore(String name, String settings) {
        _name.getDocument().removeDocumentListener(this);
        _name.setText(name);
        _name.getDocument().addDocumentListener(this);
        _settings = settings;
        _filterComplete = true;
        _filterPanel.refresh(settings);
        super.eventOccurred(this, new String(), 3);
        broadcastComplete();
    }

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
                restore(_savedName, _savedSettings);
            }
        });
        buttons.add(_undoButton);
        add(buttons, BorderLayout.SOUTH);
    }
}
