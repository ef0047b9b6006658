package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;

import java.util.Hashtable;

/**
 * The list of users, their names kept current through the accounts object's renameUser events.
 * The selected user's id goes out as event 0.
 */
public class AccountsPanel extends AccountListPanel {
    public AccountsPanel(OutputConduit conduit) {
        super(conduit, "Users", "getUsers", "renameUser");
    }

    public AccountsPanel(OutputConduit conduit, Hashtable params) {
        this(conduit);
    }

    void readName(String id) {
        new AccountsPanel$1(this, id).run();
    }
}
