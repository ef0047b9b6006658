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
 * The list of groups, headed by an entry for a new group (AccountGroupPanel.NEW_GROUP). Names
 * are kept current through the accounts object's renameGroup events, and removed groups leave the
 * list. The selected group's id goes out as event 0.
 */
public class AccountGroupsPanel extends MVPanel implements EventListener {
    String _accountsObjectName;
    final DefaultListModel _model = new DefaultListModel();
    final JList _list = new JList(_model);

    public AccountGroupsPanel(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(_labels.getString("Groups")));
        _model.addElement(new Account(AccountGroupPanel.NEW_GROUP, _labels.getString("NewGroup")));
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(12);
        _list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && _list.getSelectedValue() != null)
                eventOccurred(this, ((Account) _list.getSelectedValue()).id, 0);
        });
        add(new JScrollPane(_list), BorderLayout.CENTER);
    }

    public AccountGroupsPanel(OutputConduit conduit, Hashtable params) {
        this(conduit);
    }

    public String getTitle() {
        return _labels.getString("Groups");
    }

    public void initialize() {
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            _conduit.addObserver(_accountsObjectName, "renameGroup", this);
            _conduit.addObserver(_accountsObjectName, "removeGroup", this);
            for (ElementIterator i = _conduit.callMethod(_accountsObjectName, "getGroups").iterator(); i.hasNext();)
                new AccountGroupsPanel$1(this, i.next().stringValue()).run();
        } catch (OutputConduitException e) {
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** renameGroup: L[id, name], a group not listed yet is added; removeGroup: the group's id. */
    public void event(String objName, String eventName, Element data) {
        if (eventName.equals("renameGroup")) {
            String id = data.getChild(0).stringValue();
            String name = data.getChild(1).stringValue();
            SwingUtilities.invokeLater(() -> Account.put(_model, id, name));
        } else if (eventName.equals("removeGroup")) {
            String id = data.stringValue();
            SwingUtilities.invokeLater(() -> Account.remove(_model, id));
        }
    }

    public void shutDown() {
        super.shutDown();
        if (_accountsObjectName != null) {
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            _conduit.removeObserver(_accountsObjectName, "renameGroup", this, adapter);
            _conduit.removeObserver(_accountsObjectName, "removeGroup", this, adapter);
        }
    }
}
