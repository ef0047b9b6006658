package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The list of users, their names kept current through the accounts object's renameUser events.
 * The selected user's id goes out as event 0.
 */
public class AccountsPanel extends MVPanel implements EventListener {
    String _accountsObjectName;
    final DefaultListModel _model = new DefaultListModel();
    final JList _list = new JList(_model);

    public AccountsPanel(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(_labels.getString("Users")));
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(12);
        _list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && _list.getSelectedValue() != null)
                eventOccurred(this, ((Account) _list.getSelectedValue()).id, 0);
        });
        add(new JScrollPane(_list), BorderLayout.CENTER);
    }

    public AccountsPanel(OutputConduit conduit, Hashtable params) {
        this(conduit);
    }

    public String getTitle() {
        return _labels.getString("Users");
    }

    public void initialize() {
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            _conduit.addObserver(_accountsObjectName, "renameUser", this);
            for (ElementIterator i = _conduit.callMethod(_accountsObjectName, "getUsers").iterator(); i.hasNext();)
                new AccountsPanel$1(this, i.next().stringValue()).run();
        } catch (OutputConduitException e) {
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** renameUser: L[id, name]; a user not listed yet is added. */
    public void event(String objName, String eventName, Element data) {
        if (eventName.equals("renameUser")) {
            String id = data.getChild(0).stringValue();
            String name = data.getChild(1).stringValue();
            SwingUtilities.invokeLater(() -> Account.put(_model, id, name));
        }
    }

    public void shutDown() {
        super.shutDown();
        if (_accountsObjectName != null)
            _conduit.removeObserver(_accountsObjectName, "renameUser", this, new RemoveObserverAdapter());
    }
}
