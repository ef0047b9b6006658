package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ElementIterator;

import javax.swing.SwingUtilities;

/**
 * Applies one observed event. Events from _target change this panel's own access and group, while
 * events from any other object change only _groupAccess.
 */
class FolderAccess$2 implements Runnable{
    final FolderAccess this$0;
    private final String objName;
    private final String event;
    private final Element data;

    public void run()
    {
        boolean reset = false;
        if(this$0._target.equals(objName)) {
            if(event.equals("addFolder")) {
                String folder = data.stringValue();
                this$0._access.add(folder);
                // A folder granted to the target is also selected, unless it is already selected.
                if(!this$0._selected.contains(data.stringValue()))
                    this$0._selected.add(folder);
                reset = true;
            } else
            if(event.equals("removeFolder")) {
                String folder = data.stringValue();
                this$0._access.remove(folder);
                if(this$0._selected.contains(folder))
                    this$0._selected.remove(folder);
                reset = true;
            } else
            if(event.equals("addGroup")) {
                // A repeated addGroup for the current group is ignored, so observers are not added
                // twice.
                if(!this$0._group.equals(data.stringValue())) {
                    this$0._group = data.stringValue();
                    // "None" means no group, and nothing is observed in that case.
                    if(!this$0._group.equals("None"))
                        try {
                            this$0._conduit.addObserver(this$0._group, "addFolder", this$0);
                            this$0._conduit.addObserver(this$0._group, "removeFolder", this$0);
                            // The new group's existing folders are replayed as addFolder events
                            // from the group. They take the non-target branch below and fill
                            // _groupAccess, which sets reset.
                            ElementIterator iterator = this$0._conduit.callMethod(this$0._group, "getFolders").iterator();
                            while(iterator.hasNext())
                                this$0.event(this$0._group, "addFolder", iterator.next());
                        }
                        catch(OutputConduitException e) {
                            SwingUtilities.invokeLater(new FolderAccess$3(this));
                        }
                }
            } else
            if(event.equals("removeGroup") && !this$0._group.equals("None")) {
                RemoveObserverAdapter adapter = new RemoveObserverAdapter();
                this$0._conduit.removeObserver(this$0._group, "addFolder", this$0, adapter);
                this$0._conduit.removeObserver(this$0._group, "removeFolder", this$0, adapter);
                this$0._group = "None";
                this$0._groupAccess.clear();
                reset = true;
            }
        } else
        if(event.equals("addFolder")) {
            this$0._groupAccess.add(data.stringValue());
            reset = true;
        } else {
            this$0._groupAccess.remove(data.stringValue());
            reset = true;
        }
        // The panel refreshes on the event thread once per event, only if something changed.
        if(reset)
            SwingUtilities.invokeLater(new FolderAccess$4(this));
    }

    FolderAccess$2(FolderAccess folderaccess, String s, String s1, Element element) {
        this$0 = folderaccess;
        objName = s;
        event = s1;
        data = element;
    }
}
