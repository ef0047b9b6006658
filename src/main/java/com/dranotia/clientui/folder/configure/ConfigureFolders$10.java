package com.dranotia.clientui.folder.configure;

/**
 * Runs on the event thread after a deletion, whether it worked or not: the tree is read again
 * from the server (and shows the root folder).
 */
class ConfigureFolders$10
    implements Runnable
{

    public void run()
    {
        this$1.this$0.refresh();
    }

    final ConfigureFolders$9 this$1;

    ConfigureFolders$10(ConfigureFolders$9 configurefolders$9)
    {
        this$1 = configurefolders$9;
    }

}
