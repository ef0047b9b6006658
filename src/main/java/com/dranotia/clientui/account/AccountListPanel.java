package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A list of the accounts object's users or groups, filled by its getter method and kept current
 * through the events it observes. The selected account's id goes out as event 0.
 */
abstract class AccountListPanel extends MVPanel implements EventListener {
    String _accountsObjectName;
    final DefaultListModel _model = new DefaultListModel();
    final JList _list = new JList(_model);
    final String _title;
    final String _getter;
    final String[] _events;
    /** True while the list shows the account its editor already edits, which goes out no further. */
    boolean _quiet;

    AccountListPanel(OutputConduit conduit, String title, String getter, String... events) {
        super(conduit);
        _title = title;
        _getter = getter;
        _events = events;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(_labels.getString(title)));
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(12);
        _list.addListSelectionListener(e -> {
            if (!_quiet && !e.getValueIsAdjusting() && _list.getSelectedValue() != null)
                eventOccurred(this, ((Account) _list.getSelectedValue()).id, 0);
        });
        add(new JScrollPane(_list), BorderLayout.CENTER);
    }

    public String getTitle() {
        return _labels.getString(_title);
    }

    public void initialize() {
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            for (int i = 0; i < _events.length; i++)
                _conduit.addObserver(_accountsObjectName, _events[i], this);
            for (ElementIterator i = _conduit.callMethod(_accountsObjectName, _getter).iterator(); i.hasNext();)
                readName(i.next().stringValue());
        } catch (OutputConduitException e) {
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** Reads the account's name and hands it to event() as a rename event. */
    abstract void readName(String id);

    /** rename...: L[id, name], an account not listed yet is added; remove...: the account's id. */
    public void event(String objName, String eventName, Element data) {
        if (eventName.startsWith("rename")) {
            String id = data.getChild(0).stringValue();
            String name = data.getChild(1).stringValue();
            SwingUtilities.invokeLater(() -> {
                if (Account.put(_model, id, name))
                    listed(id);
            });
        } else if (eventName.startsWith("remove")) {
            String id = data.stringValue();
            SwingUtilities.invokeLater(() -> Account.remove(_model, id));
        }
    }

    /** The account was not listed before. */
    void listed(String id) {
    }

    public void shutDown() {
        super.shutDown();
        if (_accountsObjectName != null) {
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            for (int i = 0; i < _events.length; i++)
                _conduit.removeObserver(_accountsObjectName, _events[i], this, adapter);
        }
    }
}
