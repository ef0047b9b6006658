package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;

import core.ListElem;

import javax.swing.SwingUtilities;

/**
 * Deletes folder _selected off the event thread and reports progress through eventOccurred.
 */
class ConfigureFolders$9
    implements Runnable
{

    public void run()
    {
        try
        {
            String s = this$0._conduit.callMethod(_selected, "getName").stringValue();
            this$0.eventOccurred(this$0, VisualProxy._labels.getString("DeletingFolder") + ": " + s, 7);
            try
            {
                String s1 = this$0._conduit.callMethod(_selected, "getParentFolder").stringValue();
                // removeFolder is sent to the parent with the folder's name, not its id.
                this$0._conduit.callMethod(s1, "removeFolder", (new ListElem()).add(s));
                (new ScheduleUpdater(this$0._conduit, this$0)).updateSchedule("Folder");
                this$0.eventOccurred(this$0, VisualProxy._labels.getString("FinishedDeletingFolder") + ": " + s, 7);
            }
            catch(OutputConduitException _ex)
            {
                this$0.eventOccurred(this$0, VisualProxy._labels.getString("ErrorDeletingFolder") + ": " + s, 5);
            }
        }
        catch(MethodException _ex)
        {
            this$0.eventOccurred(this$0, VisualProxy._labels.getString("ErrorDeletingFolder"), 5);
        }
        // Queued whether the deletion succeeded, failed or threw a MethodException.
        SwingUtilities.invokeLater(new ConfigureFolders$10(this));
    }

    private final void init(ConfigureFolders configurefolders)
    {
    }

    private final String _selected;
    final ConfigureFolders this$0;

    ConfigureFolders$9(ConfigureFolders configurefolders, String s)
    {
        _selected = s;
        this$0 = configurefolders;
        init(configurefolders);
    }

}
