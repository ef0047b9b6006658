package com.dranotia.clientui.account;

import com.dranotia.clientui.MethodException;

import core.ListElem;

import javax.swing.SwingUtilities;

/**
 * Fetches the user's current name and replays it as a renameUser event from the accounts object. A
 * failed lookup is reported on the event thread.
 */
class AccountsPanel$1 implements Runnable{
    final AccountsPanel this$0;
    private final String id;

    public void run()
    {
        try {
            this$0.event(this$0._accountsObjectName, "renameUser", (new ListElem()).add(id).add(this$0._conduit.callMethod(id, "getName")));
        }
        catch(MethodException methodexception) {
            SwingUtilities.invokeLater(new AccountsPanel$2(this));
        }
    }

    AccountsPanel$1(AccountsPanel accountspanel, String s) {
        this$0 = accountspanel;
        id = s;
    }
}
