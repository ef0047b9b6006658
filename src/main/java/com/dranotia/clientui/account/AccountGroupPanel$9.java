package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Saves the group name, creating the group first if it is new, then synchronizes every child proxy
 * under the same monitor.
 */
class AccountGroupPanel$9 implements Runnable{
    final AccountGroupPanel this$0;
    private final String name;
    private final SynchronizationMonitor monitor;

    public void run()
    {
        // The server is contacted only for a new group or when the name field differs from its
        // "OriginalName" property. Otherwise only the child proxies below are synchronized.
        if(this$0._newGroup || !this$0._name.getClientProperty("OriginalName").equals(name)) {
            try {
                // This counts the save as one pending call. It is settled by methodSucceeded, by
                // the rename call reporting to the monitor, or by methodFailed.
                monitor.incrementCalls();
                Element folders = this$0._conduit.callMethod(this$0._accountsObjectName, "getGroups");
                Vector validNames = new Vector(folders.getNumChildren(), 1);
                ElementIterator iterator = folders.iterator();
                do {
                    if(!iterator.hasNext())
                        break;
                    String nextOid = iterator.next().stringValue();
                    // On a rename, this group's own current name is skipped, so keeping it adds no
                    // suffix. A new group is compared against every group.
                    if(this$0._newGroup || !this$0._group.equals(nextOid))
                        validNames.addElement(this$0._conduit.callMethod(nextOid, "getName").stringValue());
                } while(true);
                // Append " (n)" until the name is not used by any other group
                String origName = name;
                String uniqueName = name;
                int count = 2;
                // The suffix is always built from the original name. With "Sales" and "Sales (2)"
                // taken, the result is "Sales (3)".
                for(; validNames.contains(uniqueName); count++)
                    uniqueName = (new StringBuffer()).append(origName).append(" (").append(count).append(")").toString();

                if(this$0._newGroup) {
                    this$0._group = this$0._conduit.callMethod(this$0._accountsObjectName, "newGroup", (new ListElem()).add(uniqueName)).stringValue();
                    this$0._newGroup = false;
                    try {
                        // Observers can be added only now that the group has an id. A failure is
                        // shown on the event thread and does not stop the save.
                        this$0._conduit.addObserver(this$0._accountsObjectName, "removeGroup", this$0);
                        this$0._conduit.addObserver(this$0._group, "setName", this$0);
                    }
                    catch(AddObserverException addobservererror) {
                        SwingUtilities.invokeLater(new AccountGroupPanel$10(this));
                    }
                    String finalName = uniqueName;
                    SwingUtilities.invokeLater(new AccountGroupPanel$11(this, finalName));
                    Hashtable responseParameters = new Hashtable(1);
                    // Children get the new group id as "Target", so they refresh against the
                    // created group before being synchronized below.
                    responseParameters.put("Target", this$0._group);
                    for(int i = 0; i < this$0._subproxyPanel.getComponentCount(); i++) {
                        Component c = this$0._subproxyPanel.getComponent(i);
                        if(c instanceof VisualProxy)
                            ((VisualProxy)c).refresh(responseParameters);
                    }

                    monitor.methodSucceeded(null, null, null, null);
                } else {
                    // The monitor is passed to the call, which reports this save's success or
                    // failure.
                    this$0._conduit.callMethod(this$0._accountsObjectName, "renameGroup", (new ListElem()).add(this$0._group).add(uniqueName), monitor);
                }
            }
            catch(MethodException methodexception) {
                monitor.methodFailed(methodexception);
            }
        }
        // Each proxy adds one pending call before it synchronizes.
        for(int i = 0; i < this$0._subproxyPanel.getComponentCount(); i++) {
            Component c = this$0._subproxyPanel.getComponent(i);
            if(c instanceof VisualProxy) {
                monitor.incrementCalls();
                ((VisualProxy)c).synchronize(monitor);
            }
        }

        // No more calls will be added after this, so the monitor can complete once all are
        // settled.
        monitor.finalCall();
    }

    AccountGroupPanel$9(AccountGroupPanel accountgrouppanel, String finalName1, SynchronizationMonitor monitor1) {
        this$0 = accountgrouppanel;
        name = finalName1;
        monitor = monitor1;
    }
}
