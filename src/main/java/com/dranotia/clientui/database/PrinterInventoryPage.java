/*
 * Adds a Collect Now button to the database-and-printer panel and runs the remote
 * printer-inventory service on the current selection. The selection is read from and written to a
 * persistent object whose reference initialize fetches: onInitialize loads it and drops printers
 * whose getName call fails, and onSynchronize saves it as an "all" flag plus a printer list.
 * Pressing the button synchronizes first, and only on success is collect posted to the conduit.
 * collect builds the run data, observes task status for a new task id and then starts the service,
 * reporting progress and outcome through eventOccurred. The page enables the button only when
 * printers are selected and the database type is not DISPLAY_NONE.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PrinterInventoryPage extends DatabasePanelWithPS {
    JButton _collectNowButton; // Collect Now button

    /**
     * Reference returned by the GetPersistentData rule; onInitialize and onSynchronize use it as
     * the target of getData and putData.
     */
    String _persistentObject = null;

    public boolean eventOccurred(Object source, Object param, int event) {
        // The parent's eventOccurred has already stored the new selection for code 0, so the
        // button test below sees the updated string.
        if (super.eventOccurred(source, param, event)) {
            if (event == 0) {
                _collectNowButton
                        .setEnabled(_selectedPrinters.length() > 0
                                && !_databaseType
                                        .equals(DatabasePanel.DISPLAY_NONE));
            }
            return true;
        }
        return false;
    }

    public String getTitle() {
        return VisualProxy._labels.getString("PrinterInventory");
    }

    public void initialize() {
        // If the rule throws, the exception is swallowed and super.initialize is skipped; the
        // reference stays null, so a later call tries the rule again.
        try {
            if (_persistentObject == null)
                _persistentObject = _conduit.callRule("GetPersistentData",
                        new ListElem().add("global")).stringValue();
            super.initialize();
        } catch (RuleException e) {
        }
    }

    protected void collect() {
        try {
            eventOccurred(this, VisualProxy._labels
                    .getString("CollectingPrinterInventory"), 7);

            // Get the Run data for the printer inventory service
            MapElem runData = new MapElem();
            MapElem runDataPart = new MapElem();
            // "all" sends typeName all with null typeData. Any other string is split on ';', so
            // "p1;p2" becomes the list [p1, p2]; StringTokenizer skips empty tokens. The list is
            // typed folderList if the string contains "rootFolder" anywhere, else deviceIdList.
            if (!_selectedPrinters.equals("all")) {
                if (_selectedPrinters.indexOf("rootFolder") != -1)
                    runDataPart.addChild("typeName", new StringElem("folderList"));
                else
                    runDataPart.addChild("typeName", new StringElem("deviceIdList"));
                ListElem printers = new ListElem();
                StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
                while (st.hasMoreTokens())
                    printers.add(st.nextToken());
                runDataPart.addChild("typeData", printers);
            } else {
                runDataPart.addChild("typeName", new StringElem("all"));
                runDataPart.addChild("typeData", NullElem.getInstance());
            }
            runData.addChild("printerSelection", runDataPart);

            // Run the service
            Element e = _conduit.callMethod("printerInventoryService",
                    "GetUniqueId", new ListElem());
            runData.addChild("taskId", e);
            final String id = e.stringValue();
            // The observer is registered before CallService starts the run, so a status sent right
            // after the start is not missed.
            _conduit.addObserver(_conduit.callMethod("serviceManager",
                    "GetServiceReference",
                    new ListElem().add("PrinterInventory")).stringValue(),
                    "taskStatus", new EventListener() {
                        public void event(String path, String feature,
                                Element data) {
                            // Status data is expected as a list of [status, taskId].
                            if (data instanceof ListElem
                                    && data.getChild(1).stringValue()
                                            .equals(id)) {
                                // See if collection is completed
                                String taskStatus = data.getChild(0)
                                        .stringValue();
                                if (taskStatus.equals("stopped")
                                        || taskStatus.equals("complete")) {
                                    // Only "stopped" or "complete" removes the observer, so each
                                    // task reports one final outcome; other statuses leave it
                                    // registered and report nothing.
                                    _conduit.removeObserver(path, "taskStatus",
                                            this, new RemoveObserverAdapter());
                                    if (taskStatus.equals("stopped"))
                                        eventOccurred(
                                                PrinterInventoryPage.this,
                                                VisualProxy._labels
                                                        .getString("StoppedCollectingPrinterInventory"),
                                                6);
                                    else
                                        eventOccurred(
                                                PrinterInventoryPage.this,
                                                VisualProxy._labels
                                                        .getString("FinishedCollectingPrinterInventory"),
                                                7);
                                }
                            }
                        }
                    });
            _conduit.callRule("CallService",
                    new ListElem().add("PrinterInventory").add("Control").add(
                            new ListElem().add("Run").add(runData)));
        } catch (OutputConduitException e) {
            // Any conduit failure while getting the id or reference, adding the observer or
            // starting the run is reported as event 5.
            eventOccurred(this, VisualProxy._labels
                    .getString("ErrorCollectingPrinterInventory"), 5);
        }
    }

    protected void onCollect() {
        // Apply database changes, then collect
        synchronize(new SynchronizationListener() {
            /**
             * This method is invoked when synchronization fails
             * 
             * @param source
             *            the visual proxy that invoked synchronization failed
             */
            public void synchronizationFailed(VisualProxy source) {
                eventOccurred(PrinterInventoryPage.this, VisualProxy._labels
                        .getString("ErrorCollectingPrinterInventory"),
                        5);
            }

            /**
             * This method is invoked when synchronization succeeds
             * 
             * @param source
             *            the visual proxy that invoked synchronization
             *            succeeded
             */
            public void synchronizationSucceeded(VisualProxy source) {
                // collect runs later through the conduit's post queue, not inside this callback.
                _conduit.post(new Runnable() {
                    public void run() {
                        collect();
                    }
                });
            }
        });
    }

    protected void onInitialize() throws OutputConduitException {
        try {
            // Load the saved printer selection
            Element ret = _conduit.callMethod(_persistentObject, "getData",
                    new ListElem().add("MarkVision").add(
                            "PIPrinterSelectionPanel"));

            if (!ret.getChild("all").booleanValue()) {
                _selectedPrinters = "";
                for (ElementIterator it = ret.getChild("printers").iterator(); it
                        .hasNext();) {
                    String printerId = it.next().stringValue();
                    try {
                        // Each saved id is checked with getName; a MethodException drops it, so
                        // saved [a, b, c] with b gone gives "a;c". The ';' is added only once the
                        // string is non-empty.
                        _conduit.callMethod(printerId,
                                "getName");
                        _selectedPrinters = _selectedPrinters + (_selectedPrinters.length() > 0 ? ";" : "") + printerId;
                        
                    } catch (MethodException me) {
                        // The printer no longer exists; skip it
                    }
                }
            } else
                _selectedPrinters = "all";
            // The proxy is refreshed on the Swing event dispatch thread, after the selection
            // string is fully built.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _printerPanel.refresh(_selectedPrinters);
                }
            });
        } catch (MethodException e) {
        }
    }

    protected void onSynchronize(SynchronizationMonitor monitor) {
        // Get settings to persist
        MapElem el = new MapElem();
        // This is the reverse of onInitialize: "a;c" is saved as {all: false, printers: [a, c]},
        // and "all" as {all: true} with no printers entry.
        el
                .addChild("all", new BooleanElem(_selectedPrinters
                        .equals("all")));
        if (!_selectedPrinters.equals("all")) {
            ListElem list = new ListElem();
            StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
            while (st.hasMoreTokens())
                list.add(st.nextToken());
            el.addChild("printers", list);
        }

        // Save data so settings will persist across sessions
        monitor.incrementCalls();
        _conduit.callMethod(_persistentObject, "putData", new ListElem().add(
                "MarkVision").add("PIPrinterSelectionPanel").add(el), monitor);
    }

    protected void onTypeSelection() {
        super.onTypeSelection();
        // Same test as in eventOccurred, run again because changing the database type can enable
        // or disable collection.
        _collectNowButton.setEnabled(!_databaseType
                .equals(DatabasePanel.DISPLAY_NONE)
                && _selectedPrinters.length() > 0);
    }

    public PrinterInventoryPage(OutputConduit conduit) {
        // The capability string "true\n" is passed on to the printer-selection proxy.
        super(conduit, "PrinterInventory", "true\n");
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        _collectNowButton = new JButton(VisualProxy._labels
                .getString("CollectNow"));
        _collectNowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCollect();
            }
        });
        // The button starts disabled until a selection and a database type allow collection.
        _collectNowButton.setEnabled(false);
        panel.add(_collectNowButton);
        add(panel, BorderLayout.SOUTH);
    }
}
