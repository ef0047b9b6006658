package com.dranotia.clientui.account;

import com.dranotia.clientui.MethodException;

import core.ListElem;

import javax.swing.SwingUtilities;

/**
 * Fetches the group's current name and replays it as a renameGroup event from the accounts object.
 * A failed lookup is reported on the event thread.
 */
class MemberPanel$7 implements Runnable{
    final MemberPanel this$0;
    private final String group;

    public void run()
    {
        try {
            this$0.event(this$0._accountsObjectName, "renameGroup", (new ListElem()).add(group).add(this$0._conduit.callMethod(group, "getName")));
        }
        catch(MethodException methodexception) {
            SwingUtilities.invokeLater(new MemberPanel$8(this));
        }
    }

    MemberPanel$7(MemberPanel memberpanel, String s) {
        this$0 = memberpanel;
        group = s;
    }
}
