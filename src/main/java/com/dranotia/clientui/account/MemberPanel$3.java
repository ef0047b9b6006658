package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduitException;

import core.ElementIterator;
import core.ListElem;

import javax.swing.SwingUtilities;

class MemberPanel$3 implements Runnable{
    final MemberPanel this$0;
    private final String acct;

    public void run()
    {
        try {
            // Observers are added before the current groups are read, so later changes still
            // arrive as events.
            this$0._conduit.addObserver(acct, "addGroup", this$0);
            this$0._conduit.addObserver(acct, "removeGroup", this$0);
            this$0.event(this$0._accountsObjectName, "renameUser", (new ListElem()).add(acct).add(this$0._conduit.callMethod(acct, "getName")));
            ElementIterator iterator = this$0._conduit.callMethod(acct, "getGroups").iterator();
            // Groups the account already has are replayed as addGroup events. Any failure is
            // reported on the event thread.
            while(iterator.hasNext())
                this$0.event(acct, "addGroup", iterator.next());
        }
        catch(OutputConduitException e) {
            SwingUtilities.invokeLater(new MemberPanel$4(this));
        }
    }

    MemberPanel$3(MemberPanel memberpanel, String s) {
        this$0 = memberpanel;
        acct = s;
    }
}
