package com.dranotia.clientui.folder.configure;

/**
 * Runs on the event thread once a new folder has been made: the name field shows the name it was
 * given (made unique among its siblings), which is now the folder's saved name.
 */
class ConfigureFolder$12
    implements Runnable
{

    public void run()
    {
        this$1.this$0.showName(_name);
    }

    private final String _name;
    final ConfigureFolder$11 this$1;

    ConfigureFolder$12(ConfigureFolder$11 configurefolder$11, String name)
    {
        this$1 = configurefolder$11;
        _name = name;
    }

}
