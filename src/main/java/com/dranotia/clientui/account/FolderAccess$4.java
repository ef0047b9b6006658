package com.dranotia.clientui.account;

/**
 * Shows the changed access on the event thread.
 */
class FolderAccess$4 implements Runnable{
    final FolderAccess$2 this$1;

    public void run()
    {
        this$1.this$0.reset();
    }

    FolderAccess$4(FolderAccess$2 folderaccess$2) {
        this$1 = folderaccess$2;
    }
}
