package com.dranotia.clientui.folder.configure;

/**
 * Runs on the event thread when the new folder can't be observed: like the other panels whose
 * conduit calls fail, the editor is disabled.
 */
class ConfigureFolder$13
    implements Runnable
{

    public void run()
    {
        this$1.this$0.setEnabled(false);
    }

    final ConfigureFolder$11 this$1;

    ConfigureFolder$13(ConfigureFolder$11 configurefolder$11)
    {
        this$1 = configurefolder$11;
    }

}
