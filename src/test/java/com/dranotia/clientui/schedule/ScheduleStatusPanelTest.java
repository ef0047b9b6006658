/*
 * Shows a ScheduleStatusPanel over a new test server's conduit in a frame. It waits until the
 * panel's model has rows, then checks on the event dispatch thread the two events' names and
 * schedules and the status text drawn for the second row.
 */
package com.dranotia.clientui.schedule;

import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import testsupport.TestServer;

/** The schedule status page lists the server's scheduled events. */
public class ScheduleStatusPanelTest {
    @Test
    public void listsTheScheduledEvents() throws Exception {
        TestServer t = TestServer.start();
        final ScheduleStatusPanel panel = new ScheduleStatusPanel(t.conduit);
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
        });
        // The model fills after the panel is shown. This polls every 50 ms for at most 100 rounds,
        // about five seconds, and the count assertion below reports a timeout.
        for (int i = 0; i < 100 && panel._model.getRowCount() == 0; i++)
            Thread.sleep(50);
        final String[] status = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, panel._model.getRowCount());
            assertEquals("Printer Inventory", panel._model.getValueAt(0, 0));
            assertEquals("Daily 02:00", panel._model.getValueAt(0, 1));
            assertEquals("Weekly Monday 03:00", panel._model.getValueAt(1, 1));
            // prepareRenderer gives the component the table paints for row 1, column 2, so this
            // reads the status as displayed. The one-element array carries it out of the lambda.
            status[0] = ((JLabel) panel._table.prepareRenderer(panel._table.getCellRenderer(1, 2), 1, 2)).getText();
            frame.dispose();
        });
        assertEquals("Scheduled", status[0]);
        t.close();
    }
}
