package com.dranotia.clientui.account;

/**
 * Reports on the event thread that a group's name could not be read.
 */
class MemberPanel$8 implements Runnable{
    final MemberPanel$7 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, MemberPanel._labels.getString("ErrorReadingGroup"), 5);
    }

    MemberPanel$8(MemberPanel$7 memberpanel$7) {
        this$1 = memberpanel$7;
    }
}
