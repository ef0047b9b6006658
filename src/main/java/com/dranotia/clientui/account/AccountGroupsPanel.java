package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;

import java.util.Hashtable;

/**
 * The list of groups, headed by an entry for a new group (AccountGroupPanel.NEW_GROUP). Names
 * are kept current through the accounts object's renameGroup events, and removed groups leave the
 * list. The selected group's id goes out as event 0.
 */
public class AccountGroupsPanel extends AccountListPanel {
    public AccountGroupsPanel(OutputConduit conduit) {
        super(conduit, "Groups", "getGroups", "renameGroup", "removeGroup");
        _model.addElement(new Account(AccountGroupPanel.NEW_GROUP, _labels.getString("NewGroup")));
    }

    public AccountGroupsPanel(OutputConduit conduit, Hashtable params) {
        this(conduit);
    }

    void readName(String id) {
        new AccountGroupsPanel$1(this, id).run();
    }

    /** A group listed while the new group is chosen is the one its editor created: it is shown chosen. */
    void listed(String id) {
        if (_list.getSelectedIndex() == 0) {
            _quiet = true;
            _list.setSelectedIndex(_model.size() - 1);
            _quiet = false;
        }
    }
}
