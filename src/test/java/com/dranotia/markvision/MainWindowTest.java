/*
 * Opens a MarkVisionFrame on a fresh TestServer before each test; afterwards it disposes every
 * window and closes the server. The tests exercise the frame's menus, task buttons, device list,
 * folder chooser, message panel, popup menus and title. They find components through
 * TestServer.all and use waitFor until the frame's asynchronous updates show. Server-side changes
 * are made through the test server's conduit, and the frame must follow them.
 */
package com.dranotia.markvision;

import static org.junit.Assert.*;
import static testsupport.TestServer.all;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.messages.MessagePanel;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.device.settings.PrinterSpeedPanel;
import com.dranotia.markvision.tasks.home.HomeTask;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.PopupMenuManager;

import core.ListElem;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/** The main window's jobs, run through MarkVisionFrame against the stand-in server. */
public class MainWindowTest {
    /**
     * Server and frame for the current test, replaced before each test.
     */
    TestServer _t;
    MarkVisionFrame _frame;

    @Before
    public void open() throws Exception {
        _t = TestServer.start();
        // No setup wizard: SetupWizardTest opens it.
        _frame = openMainFrame(_t);
    }

    /** Opens the main window without the setup wizard and waits until its title names the server and user. */
    public static MarkVisionFrame openMainFrame(TestServer t) throws Exception {
        t.disableSetupDialog();
        MarkVisionFrame frame = new MarkVisionFrame(t.connection, false);
        // The title ends with "localhost / " and the admin name only once the frame has loaded the
        // session, so this also waits for that.
        waitFor(() -> frame.isVisible() && frame.getTitle().endsWith("localhost / " + t.adminName));
        return frame;
    }

    @After
    public void close() throws Exception {
        // Disposes every window the JVM holds, including frames a test opened itself, so none
        // carries into the next test.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        _t.close();
    }

    /**
     * Returns the first showing button with exactly this text, or null. Hidden buttons are
     * skipped, so a button on a page not shown does not count.
     */
    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()) && b.isShowing())
                return b;
        return null;
    }

    /** The main window's device list. */
    public static JList deviceList(JFrame frame) {
        // Takes the first JList under the content pane, so the device list must come first in
        // component order.
        return all(frame.getContentPane(), JList.class).get(0);
    }

    @Test
    public void mainWindowShowsTasksDevicesAndTheTaskPage() throws Exception {
        JMenuBar menu = _frame.getJMenuBar();
        List<String> menus = new ArrayList<>();
        // getMenu returns null for a menu bar item that is not a JMenu, hence the check.
        for (int i = 0; i < menu.getMenuCount(); i++)
            if (menu.getMenu(i) != null)
                menus.add(menu.getMenu(i).getText());
        assertTrue(menus.containsAll(List.of("View", "Tools", "Help")));
        assertNotNull(button(_frame.getContentPane(), "Administrative Settings"));

        // The home page lists the tasks; a click launches one.
        waitFor(() -> button(_frame.getContentPane(), "Printer Speed Window") != null);
        HomeTask home = all(_frame.getContentPane(), HomeTask.class).get(0);
        SwingUtilities.invokeAndWait(() -> button(home, "Printer Speed").doClick());
        waitFor(() -> button(_frame.getContentPane(), "Printer Speed").isSelected());

        // The device list shows the root folder's five devices; the print server is not capable.
        waitFor(() -> deviceList(_frame).getModel().getSize() == 5 && !"Loading...".equals(deviceList(_frame).getModel().getElementAt(0).toString()));
        // The select-all button is found by its tooltip. Four of the five devices are then
        // selected because one is not capable.
        SwingUtilities.invokeAndWait(() -> all(_frame.getContentPane(), AbstractButton.class).stream()
            .filter(b -> "Select all capable devices".equals(b.getToolTipText())).findFirst().get().doClick());
        waitFor(() -> deviceList(_frame).getSelectedIndices().length == 4);

        // The task's page shows one printer speed per capable device.
        waitFor(() -> all(_frame.getContentPane(), PrinterSpeedPanel.class).size() == 4
            && all(_frame.getContentPane(), PrinterSpeedPanel.class).stream().allMatch(p -> p.getText().matches("\\d+ .*")));

        // When the selected rows leave the list (another folder is chosen), the page follows the list: none is selected.
        JComboBox folders = all(_frame.getContentPane(), JComboBox.class).stream()
            .filter(c -> "FolderChooser".equals(c.getAccessibleContext().getAccessibleName())).findFirst().get();
        // Index 2 is a folder with one device and none of the selected ones, so the task page
        // drops every speed panel.
        SwingUtilities.invokeAndWait(() -> folders.setSelectedIndex(2));
        waitFor(() -> deviceList(_frame).getModel().getSize() == 1 && all(_frame.getContentPane(), PrinterSpeedPanel.class).isEmpty());
    }

    @Test
    public void messagesOfEvents4To8ShowInTheMessagePanelAndStatusBar() throws Exception {
        // Severity 5 lies in the 4 to 8 range. It must show as "Error" in column 1 and its text in
        // column 2 of the message table, and as the text of the status bar's first label.
        SwingUtilities.invokeAndWait(() -> _frame._mvPanel.eventOccurred(this, "Printer offline", 5));
        JTable messages = all((MessagePanel) _frame._messagePanel, JTable.class).get(0);
        waitFor(() -> messages.getRowCount() == 1);
        assertEquals("Error", messages.getValueAt(0, 1));
        assertEquals("Printer offline", messages.getValueAt(0, 2));
        StatusBar bar = all(_frame.getContentPane(), StatusBar.class).get(0);
        assertEquals("Printer offline", all(bar, JLabel.class).get(0).getText());
    }

    @Test
    public void rightClickOffersTheTasksTheSelectionCanUse() throws Exception {
        // Popup menus are looked up by device id. The one for dev1 must offer Printer Speed and
        // the one for dev4 must not.
        JPopupMenu printer = PopupMenuManager.getPopupMenu("dev1");
        JPopupMenu server = PopupMenuManager.getPopupMenu("dev4");
        assertTrue(all(printer, AbstractButton.class).stream().anyMatch(b -> b.getText().equals("Printer Speed")));
        assertTrue(all(server, AbstractButton.class).stream().noneMatch(b -> b.getText().equals("Printer Speed")));
        SwingUtilities.invokeAndWait(() -> all(printer, AbstractButton.class).stream()
            .filter(b -> b.getText().equals("Printer Speed")).findFirst().get().doClick());
        waitFor(() -> button(_frame.getContentPane(), "Printer Speed").isSelected());
        // A task without a toolbar button, from the menu bar, leaves no button pressed.
        SwingUtilities.invokeAndWait(() -> all(_frame.getJMenuBar(), JMenu.class).stream().filter(m -> m.getText().equals("Settings"))
            .flatMap(m -> all(m.getPopupMenu(), AbstractButton.class).stream()).filter(b -> b.getText().equals("Print Darkness")).findFirst().get().doClick());
        // The Print Darkness menu item sets the panel's current task to "Darkness".
        waitFor(() -> "Darkness".equals(((MarkVisionPanel) _frame._mvPanel)._currentTask));
        assertFalse(button(_frame.getContentPane(), "Printer Speed").isSelected());
    }

    @Test
    public void tasksNeedingAPrivilegeTheUserLacksAreLeftOut() throws Exception {
        // A second conduit logged in as operator. Its frame must show a single HomeTask page and
        // no Administrative Settings button.
        com.dranotia.clientui.conduit.Conduit operator = _t.connect();
        assertTrue(operator.login("operator", "operator1"));
        MarkVisionFrame frame = new MarkVisionFrame(operator, false);
        waitFor(() -> frame.isVisible() && all(frame.getContentPane(), HomeTask.class).size() == 1);
        assertNull(button(frame.getContentPane(), "Administrative Settings"));
        assertNotNull(button(frame.getContentPane(), "Printer Speed"));
    }

    /** The folder chooser follows the folders made, renamed and removed; a removed choice gives way to the root. */
    @Test
    public void folderChooserFollowsFolderChanges() throws Exception {
        JComboBox folders = all(_frame.getContentPane(), JComboBox.class).stream()
            .filter(c -> "FolderChooser".equals(c.getAccessibleContext().getAccessibleName())).findFirst().get();
        // Three entries at first: the root and two folders.
        waitFor(() -> folders.getItemCount() == 3);
        SwingUtilities.invokeAndWait(() -> folders.setSelectedIndex(2));
        // Adding "Lasers" under rootFolder1 and renaming that folder both reshape the list. Items
        // are indented four spaces per level. The selection, index 2 before, must move to index 3,
        // still "Print Servers", since "Lasers" is inserted above it.
        _t.conduit.callMethod("rootFolder1", "addFolder", new ListElem().add("Lasers"));
        _t.conduit.callMethod("rootFolder1", "setName", new ListElem().add("Office"));
        List<String> names = List.of("All Devices", "    Office", "        Lasers", "    Print Servers");
        waitFor(() -> folders.getSelectedIndex() == 3 && names.equals(java.util.stream.IntStream.range(0, folders.getItemCount())
            .mapToObj(i -> folders.getItemAt(i).toString()).toList()));
        // Removing the selected folder must move the choice to index 0, the root, whose list holds
        // five devices.
        _t.conduit.callMethod("rootFolder", "removeFolder", new ListElem().add("Print Servers"));
        waitFor(() -> folders.getItemCount() == 3 && folders.getSelectedIndex() == 0 && deviceList(_frame).getModel().getSize() == 5);
    }

    /** The title is "<ProductName> - <server> / <user>" and follows a rename of the user. */
    @Test
    public void titleFollowsRenameOfUser() throws Exception {
        String prefix = LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - localhost / ";
        assertEquals(prefix + _t.adminName, _frame.getTitle());
        // Renaming the current user on the server must change the frame's title to the new name.
        String user = _t.conduit.callRule("GetCurrentUser").stringValue();
        _t.conduit.callMethod(user, "setName", new ListElem().add("chief"));
        waitFor(() -> _frame.getTitle().equals(prefix + "chief"));
    }
}
