package com.dranotia.clientui.account;

/**
 * Reports on the event thread that the user's groups could not be read.
 */
class MemberPanel$4 implements Runnable{
    final MemberPanel$3 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, MemberPanel._labels.getString("ErrorReadingUserGroups"), 5);
    }

    MemberPanel$4(MemberPanel$3 memberpanel$3) {
        this$1 = memberpanel$3;
    }
}
