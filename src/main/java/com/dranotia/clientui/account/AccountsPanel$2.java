package com.dranotia.clientui.account;

/**
 * Reports on the event thread that a user's name could not be read.
 */
class AccountsPanel$2 implements Runnable{
    final AccountsPanel$1 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, AccountsPanel._labels.getString("ErrorReadingUser"), 5);
    }

    AccountsPanel$2(AccountsPanel$1 accountspanel$1) {
        this$1 = accountspanel$1;
    }
}
