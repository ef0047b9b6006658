/*
 * Lists the server's scheduled events in a read-only table. initialize asks the serviceManager for
 * them on the calling thread, turns each into a row of translated service, schedule and status,
 * and only then queues one task for the event dispatch thread that replaces all the table's rows.
 * A server error is reported as an error event instead.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the events the server has scheduled (serviceManager GetScheduledEvents): the service, its
 * schedule and its status, the status drawn by StatusCellRenderer.
 */
public class ScheduleStatusPanel extends MVPanel
{
  DefaultTableModel _model = new DefaultTableModel(new Object[]{VisualProxy._labels.getString("Service"),
                                                                VisualProxy._labels.getString("Schedule"),
                                                                VisualProxy._labels.getString("Status")}, 0)
  {
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
  };
  JTable _table = new JTable(_model);

  public ScheduleStatusPanel(OutputConduit conduit)
  {
    super(conduit);
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // The status column holds JLabels, drawn by the renderer given this panel.
    _table.getColumnModel().getColumn(2).setCellRenderer(new StatusCellRenderer(this));
    _table.getAccessibleContext().setAccessibleName("ScheduleStatusTable");
    add(new JScrollPane(_table), BorderLayout.CENTER);
  }

  public String getTitle()
  {
    return VisualProxy._labels.getString("ScheduleStatus");
  }

  public void initialize()
  {
    try
    {
      final Vector rows = new Vector();
      // The server call runs on the calling thread; rows are collected in a local list and reach
      // the model only on the event dispatch thread.
      for (ElementIterator it = _conduit.callMethod("serviceManager", "GetScheduledEvents").iterator(); it.hasNext();)
      {
        Element event = it.next();
        Vector row = new Vector(3);
        row.add(VisualProxy._labels.getString(event.getChild("service").stringValue()));
        StringBuffer schedule = new StringBuffer();
        for (ElementIterator parts = event.getChild("schedule").iterator(); parts.hasNext();)
          schedule.append(schedule.length() > 0 ? " " : "").append(VisualProxy._labels.getString(parts.next().stringValue()));
        row.add(schedule.toString());
        // An event the server has not run yet has no status of its own.
        row.add(new JLabel(VisualProxy._labels.getString(event.hasChild("status") ? event.getChild("status").stringValue() : "Scheduled")));
        rows.add(row);
      }
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // Clearing first means a repeated initialize replaces the rows instead of adding
          // duplicates.
          _model.setRowCount(0);
          for (int i = 0; i < rows.size(); i++)
            _model.addRow((Vector)rows.get(i));
        }
      });
    }
    catch (MethodException e)
    {
      // Type 5 is an error event; a MethodException anywhere in the loop posts no rows, so the
      // table keeps what it showed before.
      eventOccurred(this, e.getMessage(), 5);
    }
  }
}
