package com.dranotia.clientui.account;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.ListElem;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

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
        new NameLookup(id).run();
    }

    /** A group listed while the new group is chosen is the one its editor created: it is shown chosen. */
    void listed(String id) {
        if (_list.getSelectedIndex() == 0) {
            _quiet = true;
            _list.setSelectedIndex(_model.size() - 1);
            _quiet = false;
        }
    }

    /**
     * Fetches the group's current name and replays it as a renameGroup event from the accounts object.
     * A failed lookup is reported on the event thread.
     */
    class NameLookup implements Runnable {
        private final String id;

        public void run()
        {
            try {
                event(_accountsObjectName, "renameGroup", (new ListElem()).add(id).add(_conduit.callMethod(id, "getName")));
            }
            catch(MethodException e) {
                SwingUtilities.invokeLater(new NameLookupError());
            }
        }

        NameLookup(String id) {
            this.id = id;
        }
    }

    /**
     * Reports on the event thread that a group's name could not be read.
     */
    class NameLookupError implements Runnable {
        public void run()
        {
            eventOccurred(AccountGroupsPanel.this, AccountGroupsPanel._labels.getString("ErrorReadingGroup"), 5);
        }
    }
}
