package com.dranotia.clientui.account;

import com.dranotia.clientui.MethodException;

import core.ListElem;

import javax.swing.SwingUtilities;

/**
 * Fetches the group's current name and replays it as a renameGroup event from the accounts object.
 * A failed lookup is reported on the event thread.
 */
class AccountGroupsPanel$1 implements Runnable{
    final AccountGroupsPanel this$0;
    private final String id;

    public void run()
    {
        try {
            this$0.event(this$0._accountsObjectName, "renameGroup", (new ListElem()).add(id).add(this$0._conduit.callMethod(id, "getName")));
        }
        catch(MethodException methodexception) {
            SwingUtilities.invokeLater(new AccountGroupsPanel$2(this));
        }
    }

    AccountGroupsPanel$1(AccountGroupsPanel accountgroupspanel, String s) {
        this$0 = accountgroupspanel;
        id = s;
    }
}
