package com.dranotia.clientui.account;

/**
 * Reports on the event thread that a group's name could not be read.
 */
class AccountGroupsPanel$2 implements Runnable{
    final AccountGroupsPanel$1 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, AccountGroupsPanel._labels.getString("ErrorReadingGroup"), 5);
    }

    AccountGroupsPanel$2(AccountGroupsPanel$1 accountgroupspanel$1) {
        this$1 = accountgroupspanel$1;
    }
}
