package com.dranotia.clientui.account;

/**
 * Reports on the event thread that the folders of the target's new group could not be read.
 */
class FolderAccess$3 implements Runnable{
    final FolderAccess$2 this$1;

    public void run()
    {
        this$1.this$0.eventOccurred(this$1.this$0, FolderAccess._labels.getString("ErrorReadingGroupFolders"), 5);
    }

    FolderAccess$3(FolderAccess$2 folderaccess$2) {
        this$1 = folderaccess$2;
    }
}
