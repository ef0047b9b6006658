package com.dranotia.clientui.account;

/**
 * Reports on the event thread that the new group's events can't be observed.
 */
class AccountGroupPanel$10 implements Runnable{
    final AccountGroupPanel$9 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, AccountGroupPanel._labels.getString("ErrorObservingGroup"), 6);
    }

    AccountGroupPanel$10(AccountGroupPanel$9 accountgrouppanel$9) {
        this$1 = accountgrouppanel$9;
    }
}
