package com.dranotia.clientui.account;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.ListElem;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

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
        new NameLookup(id).run();
    }

    /**
     * Fetches the user's current name and replays it as a renameUser event from the accounts object. A
     * failed lookup is reported on the event thread.
     */
    class NameLookup implements Runnable {
        private final String id;

        public void run()
        {
            try {
                event(_accountsObjectName, "renameUser", (new ListElem()).add(id).add(_conduit.callMethod(id, "getName")));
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
     * Reports on the event thread that a user's name could not be read.
     */
    class NameLookupError implements Runnable {
        public void run()
        {
            eventOccurred(AccountsPanel.this, AccountsPanel._labels.getString("ErrorReadingUser"), 5);
        }
    }
}
