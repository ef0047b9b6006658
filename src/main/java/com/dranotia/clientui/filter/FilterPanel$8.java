package com.dranotia.clientui.filter;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Saves the edited filter from a background thread. It picks a unique name, turns the settings
 * text into a list and stores both under MarkVision.Filters. A new filter first gets a reference
 * and an observer.
 */
class FilterPanel$8 implements Runnable {
    final FilterPanel this$0;
    private final SynchronizationMonitor val$monitor;

    public void run() {
        String path;
        int i = 2;
        String str = this.this$0._name.getText();
        try {
            Element call = this.this$0._conduit.callMethod(this.this$0._persistentData, "getData", new ListElem().add("MarkVision").add("Filters"));
            path = this.this$0._name.getText();
            // Append a counter until no other stored filter carries the same name
            boolean z = true;
            while (z) {
                z = false;
                Enumeration childNames = call.getChildNames();
                while (childNames.hasMoreElements() && !z) {
                    String str2 = (String) childNames.nextElement();
                    // When an existing filter is edited, its own stored entry is skipped, so
                    // keeping its current name is not a clash.
                    if (!this.this$0._newFilter && str2.equals(this.this$0._filter)) {
                        continue;
                    }
                    z = str.equals(call.getChild(str2).getChild("name").stringValue());
                }
                if (z) {
                    // The suffix is always built from the typed name, not the previous candidate.
                    // Since i starts at 2 and rises once per pass, "Report" becomes "Report (2)",
                    // then "Report (3)".
                    str = new StringBuffer().append(path).append(" (").append(i).append(")").toString();
                }
                i++;
            }
        } catch (MethodException e) {
        }
        // If the stored filters cannot be read, the typed name is used unchanged.
        MapElem mapElem = new MapElem();
        mapElem.addChild("name", new StringElem(str));
        ListElem listElem = new ListElem();
        // Each newline-terminated line of the settings becomes one list entry
        StringTokenizer stringTokenizer = new StringTokenizer(this.this$0._settings, "\n", true);
        String str3 = "";
        while (stringTokenizer.hasMoreTokens()) {
            String nextToken = stringTokenizer.nextToken();
            // Text after the last newline is never added, and blank lines become empty entries:
            // "a\n\nb" yields "a" and "".
            if (nextToken.equals("\n")) {
                listElem.add(str3);
                str3 = "";
            } else {
                str3 = nextToken;
            }
        }
        mapElem.addChild("settings", listElem);
        String str4;
        if (this.this$0._newFilter) {
            this.this$0._filter = this.this$0.getUniqueReference();
            // Cleared here so later saves of this filter take the update path at the end.
            this.this$0._newFilter = false;
            try {
                this.this$0._conduit.addObserver(this.this$0._persistentData, new StringBuffer().append("MarkVision.Filters.").append(this.this$0._filter).toString(), this.this$0);
            } catch (AddObserverException e2) {
                SwingUtilities.invokeLater(new FilterPanel$9(this));
            }
            str4 = str;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    FilterPanel$8.this.this$0.eventOccurred(this, FilterPanel$8.this.this$0._filter, 1);
                    FilterPanel$8.this.this$0._undoButton.setText(VisualProxy._labels.getString("Undo"));
                    // The panel's listener is detached while the name is set, so this programmatic
                    // change does not notify the panel.
                    FilterPanel$8.this.this$0._name.getDocument().removeDocumentListener(FilterPanel$8.this.this$0);
                    FilterPanel$8.this.this$0._name.setText(str4);
                    FilterPanel$8.this.this$0._name.getDocument().addDocumentListener(FilterPanel$8.this.this$0);
                    // putData is posted back to the conduit only after the panel has been updated
                    // on the event thread.
                    FilterPanel$8.this.this$0._conduit.post(new Runnable() {
                        public void run() {
                            FilterPanel$8.this.val$monitor.incrementCalls();
                            FilterPanel$8.this.this$0._conduit.callMethod(FilterPanel$8.this.this$0._persistentData, "putData", new ListElem().add("MarkVision").add(new StringBuffer().append("Filters.").append(FilterPanel$8.this.this$0._filter).toString()).add(mapElem), FilterPanel$8.this.val$monitor);
                            FilterPanel$8.this.val$monitor.finalCall();
                        }
                    });
                }
            });
            return;
        }
        // incrementCalls comes before the call and finalCall after it, as in the new-filter path.
        this.val$monitor.incrementCalls();
        this.this$0._conduit.callMethod(this.this$0._persistentData, "putData", new ListElem().add("MarkVision").add(new StringBuffer().append("Filters.").append(this.this$0._filter).toString()).add(mapElem), this.val$monitor);
        this.val$monitor.finalCall();
    }

    FilterPanel$8(FilterPanel filterPanel, SynchronizationMonitor synchronizationMonitor) {
        this.this$0 = filterPanel;
        this.val$monitor = synchronizationMonitor;
        init();
    }

    private final void init() {
    }
}
