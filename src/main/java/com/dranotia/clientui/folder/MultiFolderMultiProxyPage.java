package com.dranotia.clientui.folder;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.ElementIterator;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The page of a folder task that shows one proxy per device of the folder (of its filtered
 * folder when the device list is filtered), stacked, each asked for with its device as Target.
 * A new FilteredFolder builds the page again. Otherwise as MultiFolderSingleProxyPage.
 */
public class MultiFolderMultiProxyPage extends MultiFolderSingleProxyPage {
    public MultiFolderMultiProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit, params);
    }

    protected void refreshProxies(Object param) {
        if (((Hashtable) param).containsKey("FilteredFolder"))
            showProxies();
        else
            super.refreshProxies(param);
    }

    /** Counts the builds, so only the latest one shows. */
    int _builds = 0;

    /** Fetches the folder's devices, then stacks their proxies. */
    protected void buildProxies(Vector folders) {
        final int build = ++_builds;
        final String folder = _target;
        final String filtered = (String) _proxyParams.get("FilteredFolder");
        _conduit.post(new Runnable() {
            public void run() {
                final Vector devices = new Vector();
                try {
                    ElementIterator i = _conduit.callMethod(filtered != null && filtered.length() > 0 ? filtered : folder, "getDevices").iterator();
                    while (i.hasNext())
                        devices.add(i.next().stringValue());
                } catch (MethodException e) {
                    eventOccurred(MultiFolderMultiProxyPage.this, e.getMessage(), 5);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // a later folder or filter replaces this one
                        if (build != _builds)
                            return;
                        stackProxies(devices);
                        revalidate();
                        repaint();
                    }
                });
            }
        });
    }
}
