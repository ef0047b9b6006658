/*
 * Shows message events as rows of a read-only table in a scroll pane: eventOccurred filters an
 * event, stamps its time, and has the event dispatch thread append the row and scroll it into
 * view.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The message list under the main panel: one row per message event (4 to 8) with its time, its
 * kind (5 error, 6 warning, 7 progress, otherwise information) and its text, newest last.
 */
public class MessagePanel extends MVPanel {
    /**
     * Indexed by type minus 4: event 4 gives index 0 and event 8 index 4, both "Information";
     * event 6 gives index 2, "Warning".
     */
    static final String[] KINDS = {"Information", "Error", "Warning", "Progress", "Information"};

    private final DefaultTableModel _messages;

    private final JTable _table;

    public MessagePanel(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout());
        _messages = new DefaultTableModel(new Object[] {VisualProxy._labels.getString("Time"),
            VisualProxy._labels.getString("Type"), VisualProxy._labels.getString("Message")}, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        _table = new JTable(_messages);
        _table.getAccessibleContext().setAccessibleName("Messages");
        _table.getColumnModel().getColumn(0).setPreferredWidth(90);
        _table.getColumnModel().getColumn(1).setPreferredWidth(80);
        _table.getColumnModel().getColumn(2).setPreferredWidth(600);
        // Only the message column takes up width changes.
        _table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        add(new JScrollPane(_table), BorderLayout.CENTER);
    }

    public String getTitle() {
        return VisualProxy._labels.getString("Messages");
    }




    public boolean eventOccurred(Object source, Object data, int type) {
        // Out-of-range types and blank messages return false and add no row; the range check also
        // keeps the KINDS index within 0 to 4.
        if (type < 4 || type > 8 || data == null || data.toString().length() == 0)
            return false;
        // The time is taken when the event arrives, not when the queued row is added.
        final Object[] row = {DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()),
            VisualProxy._labels.getString(KINDS[type - 4]), data.toString()};
        Runnable add = new Runnable() {
            public void run() {
                _messages.addRow(row);
                int last = _messages.getRowCount() - 1;
                _table.scrollRectToVisible(_table.getCellRect(last, 0, true));
            }
        };
        // The model is changed only on the event dispatch thread; from other threads the row is
        // queued, keeping arrival order.
        if (SwingUtilities.isEventDispatchThread())
            add.run();
        else
            SwingUtilities.invokeLater(add);
        return true;
    }
}
