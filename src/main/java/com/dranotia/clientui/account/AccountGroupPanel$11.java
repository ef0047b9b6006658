package com.dranotia.clientui.account;

/**
 * Shows the name the new group was created with (it may have got a " (n)" suffix) as its saved
 * name.
 */
class AccountGroupPanel$11 implements Runnable{
    final AccountGroupPanel$9 this$1;
    private final String finalName;

    public void run()
    {
        this$1.this$0.setGroupName(finalName, finalName);
    }

    AccountGroupPanel$11(AccountGroupPanel$9 accountgrouppanel$9, String s) {
        this$1 = accountgrouppanel$9;
        finalName = s;
    }
}
