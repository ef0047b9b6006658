/*
 * Tests of the filter and folder tasks against a TestServer: saving and loading filters, narrowing
 * the device list with a saved filter, folder creation, renaming and deletion, and a folder's map
 * background. Each test opens task windows or frames and records them in windows, so stop can
 * dispose them. Components are found by type and by button text or accessible name. Results are
 * checked through conduit calls to the server's persistent data, folders and schedules. Swing work
 * runs on the event thread through onEdt, and waitFor polls until a condition holds or returns a
 * non-null value.
 */
package com.dranotia.clientui.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;
import static testsupport.TestServer.window;

import com.dranotia.clientui.MVPanel;
import com.dranotia.markvision.MarkVisionPanel;
import com.dranotia.markvision.taskprovision.ProxyTaskProvider;
import com.dranotia.markvision.taskprovision.SDIProxyTaskProvider;
import com.dranotia.markvision.taskprovision.TaskEnumerator;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/**
 * The filter and folder jobs from their tasks in MarkVision.properties: saved filters (NewFilter),
 * narrowing the device list by one, the folders (ConfigureFolders) and a folder-target task with
 * its map background (MapBackground).
 */
public class FiltersAndFoldersTest {
    TestServer t;
    /**
     * Every window a test opens is added here, so stop can dispose it even when the test fails.
     */
    final List<Window> windows = new ArrayList<Window>();

    @Before
    public void start() throws Exception {
        t = TestServer.start();
    }

    @After
    public void stop() throws Exception {
        // a window left with changes asks whether to apply them: it is told no
        SwingUtilities.invokeLater(() -> windows.forEach(Window::dispose));
        // For about one second (20 passes of 50 ms) any showing JDialog is disposed. This catches
        // prompts that appear after a short delay.
        for (int i = 0; i < 20; i++) {
            onEdt(() -> {
                if (window(JDialog.class) != null)
                    window(JDialog.class).dispose();
            });
            Thread.sleep(50);
        }
        t.close();
    }

    @Test
    public void newFiltersAreSavedUniquelyAndOfferedByLoad() throws Exception {
        ProxyTaskProvider basic = open(new ProxyTaskProvider(), "NewFilter");
        FilterPanel p = find(basic, FilterPanel.class, null);
        // The panel's persistent data loads asynchronously. Saving before it arrives would have
        // nothing to save to.
        waitFor(() -> p._persistentData != null);
        onEdt(() -> {
            p._name.setText("Report");
            find(p, JCheckBox.class, "Has an operator panel").doClick();
        });
        click(basic, "Apply");
        // The first saved filter gets the key Filter1 under the global MarkVision Filters data.
        waitFor(() -> filters().hasChild("Filter1"));
        assertEquals("Report", filters().getChild("Filter1").getChild("name").stringValue());
        // toSettings puts one setting entry per line. A basic condition is parameter, value and
        // operator, such as "capabilities.menuedOpPanel", "true" and "EQUAL".
        assertEquals("capabilities.menuedOpPanel\ntrue\nEQUAL\n", FilterPanel.toSettings(filters().getChild("Filter1").getChild("settings")));
        onEdt(basic::dispose);

        ProxyTaskProvider advanced = open(new ProxyTaskProvider(), "NewFilter");
        FilterPanel p2 = find(advanced, FilterPanel.class, null);
        onEdt(() -> {
            p2._name.setText("Report");
            find(p2, AbstractButton.class, "Advanced").doClick();
            AdvancedFilterPanel a = find(p2, AdvancedFilterPanel.class, null);
            AdvancedFilterPanel.FilterCondition c = (AdvancedFilterPanel.FilterCondition) a._conditions.getFirst();
            // a click on the condition's cell hands its combo box to the user
            assertTrue(a._conditionTable.editCellAt(0, 0));
            c._parameter.setSelectedItem("Name");
            ((AdvancedFilterStandardValue) c._currentValue)._value.setText("Lobby Printer");
            a._filterTopPanel._deviceType.setSelectedItem("Printer");
        });
        waitFor(() -> p2._persistentData != null);
        click(advanced, "Apply");
        waitFor(() -> filters().hasChild("Filter2"));
        // A second filter named "Report" is saved as "Report (2)" so that names stay unique.
        assertEquals("Report (2)", filters().getChild("Filter2").getChild("name").stringValue());
        // The flattened list holds the name condition, the Printer category condition and their
        // joins, in the panel's order.
        assertEquals("getName\nLobby Printer\nEQUAL\ncategory\nPrinter\nEQUAL\nAND\ntrue\nAND\n",
                     FilterPanel.toSettings(filters().getChild("Filter2").getChild("settings")));
        // The name field on the open panel is also updated to the unique name.
        waitFor(() -> "Report (2)".equals(p2._name.getText()));

        // Load offers both and brings the chosen one back.
        waitFor(() -> find(p2, AbstractButton.class, "Load Filter...").isEnabled());
        // The click is queued and not waited for. The test thread then polls for the dialog the
        // click opens.
        SwingUtilities.invokeLater(() -> find(p2, AbstractButton.class, "Load Filter...").doClick());
        JDialog load = waitFor(() -> window(JDialog.class));
        JList list = find(load, JList.class, null);
        // The load list offers both saved filters by name.
        assertEquals("[Report, Report (2)]", items(list).toString());
        onEdt(() -> {
            list.setSelectedValue("Report", false);
            find(load, AbstractButton.class, "OK").doClick();
        });
        // Choosing "Report" loads the first filter's settings into the panel.
        waitFor(() -> p2._settings.equals("capabilities.menuedOpPanel\ntrue\nEQUAL\n"));
    }

    @Test
    public void choosingASavedFilterNarrowsTheDeviceList() throws Exception {
        // A filter is written straight to the server under Filters.Filter1, so the selection panel
        // finds it on first load.
        MapElem servers = new MapElem().add("name", new StringElem("Servers"))
            .add("settings", new ListElem().add("category").add("PrintServer").add("EQUAL"));
        t.conduit.callMethod(global(), "putData", new ListElem().add("MarkVision").add("Filters.Filter1").add(servers));
        JFrame frame = new JFrame();
        windows.add(frame);
        onEdt(() -> {
            // The selection panel is requested from the server by name and placed in a bare frame.
            frame.add((Component) t.conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel"));
            frame.pack();
        });
        JList devices = find(frame, JList.class, "DeviceList");
        waitFor(() -> devices.getModel().getSize() == 5);
        JComboBox filters = find(frame, JComboBox.class, "FilterComboBox");
        // The two combo items are the saved "Servers" filter and one other entry.
        waitFor(() -> filters.getItemCount() == 2);
        onEdt(() -> filters.setSelectedItem("Servers"));
        // Only the print server passes the category filter, so five devices narrow to one.
        waitFor(() -> devices.getModel().getSize() == 1 && devices.getModel().getElementAt(0).toString().contains("Second Floor Server"));
    }

    @Test
    public void foldersAreMadePopulatedRenamedAndDeleted() throws Exception {
        SDIProxyTaskProvider w = open(new SDIProxyTaskProvider(), "ConfigureFolders");
        JTree tree = find(w, JTree.class, "FolderTree");
        // The tree starts with three rows, and row 0 is selected as the parent of the new folder.
        waitFor(() -> tree.getRowCount() == 3);
        onEdt(() -> tree.setSelectionRow(0));
        click(w, "New");
        // Waits for the name field to be shown with its default "New Folder" text.
        JTextField name = waitFor(() -> {
            JTextField f = find(w, JTextField.class, "FolderName");
            return f != null && f.getText().equals("New Folder") ? f : null;
        });
        // the field shows whole at the window's opening size
        waitFor(() -> name.getVisibleRect().getSize().equals(name.getSize()));
        onEdt(() -> {
            name.setText("Printers");
            find(w, JCheckBox.class, "Has an operator panel").doClick();
            find(w, AbstractButton.class, "Add Filter").doClick();
            List<JComboBox> types = findAll(w, JComboBox.class, "DeviceTypeComboBox");
            // The second device-type combo belongs to the filter just added, and it is set to
            // PrintServer.
            types.get(1).setSelectedItem("PrintServer");
        });
        click(w, "Apply");
        // A folder named "Printers" already exists, so this one is saved as "Printers (2)".
        String folder = waitFor(() -> childNamed("Printers (2)"));
        // The folder's device list is rendered as a list string, so the comparison is
        // order-sensitive.
        waitFor(() -> devices(folder).equals("[dev1, dev2, dev4, dev5]"));
        // its devices follow the filter
        java.util.Hashtable change = new java.util.Hashtable();
        // dev3 gains an operator panel on the server, and the folder picks it up without another
        // Apply.
        change.put("dev3.capabilities.menuedOpPanel", new core.BooleanElem(true));
        t.conduit.setData(change, new com.dranotia.clientui.SetDataAdapter());
        waitFor(() -> devices(folder).contains("dev3"));

        // The same field renames the folder when Apply is clicked again.
        onEdt(() -> name.setText("Office"));
        click(w, "Apply");
        waitFor(() -> childNamed("Office") != null);

        // deleting "Print Servers" trims the schedule over it, deleting "Printers" then removes it
        List<Object> messages = new ArrayList<Object>();
        ((MVPanel) find(w, com.dranotia.clientui.MVSDIContainer.class, null)).registerForEvent(7, (s, d, type) -> messages.add(d));
        delete(w, tree, "Print Servers");
        waitFor(() -> messages.contains("Finished deleting folder: Print Servers"));
        assertTrue(messages.contains("Deleting folder: Print Servers"));
        // After the delete, the schedule's printer selection names only rootFolder1.
        assertEquals("[rootFolder1]", schedule("schedule1"));
        // The wait also needs "New" to be enabled again, which shows the tree has finished
        // reloading.
        waitFor(() -> tree.getRowCount() == 3 && find(w, AbstractButton.class, "New").isEnabled());
        // a folder made after the delete shows in the reloaded tree
        t.conduit.callMethod(childNamed("Office"), "addFolder", new ListElem().add("Sub"));
        // Row 2 is expanded again on every poll until its new child shows as a fourth row.
        waitFor(() -> { tree.expandRow(2); return tree.getRowCount() == 4; });
        delete(w, tree, "Printers");
        waitFor(() -> messages.contains("Finished deleting folder: Printers"));
        // With its last folder deleted, the schedule is gone, so schedule returns null.
        assertEquals(null, schedule("schedule1"));
    }

    @Test
    public void folderTargetTaskShowsItsPageAndKeepsTheMapBackground() throws Exception {
        // the root folder (chosen first) has a map, so its page isn't taken for the chosen folder's
        java.util.Hashtable root = new java.util.Hashtable();
        root.put("rootFolder.background", new StringElem("Maps/floor1.jpg"));
        t.conduit.setData(root, new com.dranotia.clientui.SetDataAdapter());
        // The background is set on the root folder before the window opens, and the test waits
        // until the server holds it.
        waitFor(() -> background("rootFolder").equals("Maps/floor1.jpg"));
        JFrame frame = new JFrame();
        windows.add(frame);
        // The panel is created inside the event-thread lambda, so it is passed out through a
        // one-element array.
        MarkVisionPanel[] panel = new MarkVisionPanel[1];
        onEdt(() -> {
            frame.add(panel[0] = new MarkVisionPanel(t.conduit, frame));
            frame.pack();
        });
        MarkVisionPanel main = panel[0];
        JComboBox folders = find(frame, JComboBox.class, "FolderChooser");
        // The folder chooser lists three folders.
        waitFor(() -> folders.getItemCount() == 3);
        onEdt(() -> main.launchTask("MapBackground"));
        // Index 1 picks a folder other than the root. Its page must show "<None>" and not the
        // root's map.
        onEdt(() -> folders.setSelectedIndex(1));
        waitFor(() -> find(frame, JLabel.class, "Background").getText().equals("<None>"));

        // one of the server's maps
        chooseBackground(frame, "campus.gif", null);
        waitFor(() -> background("rootFolder1").equals("Maps/campus.gif"));
        // none
        chooseBackground(frame, "<None>", null);
        // Choosing "<None>" stores an empty background.
        waitFor(() -> background("rootFolder1").equals(""));
        // a local image, uploaded to the server's Maps
        File dir = Files.createTempDirectory("maps").toFile();
        File image = new File(dir, "office.gif");
        // A 5000-byte file written to a fresh temporary folder serves as the local image to
        // upload.
        byte[] bytes = new byte[5000];
        bytes[4999] = 7;
        Files.write(image.toPath(), bytes);
        chooseBackground(frame, "office.gif", image);
        waitFor(() -> background("rootFolder1").equals("Maps/office.gif"));
        // The folder the image came from is saved as the local map directory.
        assertEquals(dir.getPath(), t.conduit.getData("LocalSettings.MapDirectory").stringValue());
        waitFor(() -> find(frame, JLabel.class, "Background").getText().equals("office.gif"));
    }

    /** Opens the background dialog from the page, uploads the file if given, and picks the entry. */
    void chooseBackground(JFrame frame, String entry, File upload) throws Exception {
        // Queued and not waited for, so the dialog can be found by polling while the click is
        // still running.
        SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class, "Change Background...").doClick());
        JDialog d = waitFor(() -> window(JDialog.class));
        JList list = find(d, JList.class, "BackgroundList");
        // Waits until the server's map list has loaded, using campus.gif as the marker.
        waitFor(() -> items(list).contains("campus.gif"));
        if (upload != null) {
            SwingUtilities.invokeLater(() -> find(d, AbstractButton.class, "Browse...").doClick());
            // The file chooser's window is found by scanning all showing dialogs for one that
            // contains a JFileChooser.
            JFileChooser chooser = waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog && find((Container) w, JFileChooser.class, null) != null)
                        return find((Container) w, JFileChooser.class, null);
                return null;
            });
            onEdt(() -> {
                chooser.setCurrentDirectory(upload.getParentFile());
                chooser.setSelectedFiles(new File[] { upload });
                chooser.approveSelection();
            });
        }
        // An uploaded file shows up in the list only after the upload finishes, so the entry is
        // awaited before it is picked.
        waitFor(() -> items(list).contains(entry));
        onEdt(() -> {
            list.clearSelection();
            list.setSelectedValue(entry, false);
            find(d, AbstractButton.class, "OK").doClick();
        });
    }

    void delete(Container w, JTree tree, String name) throws Exception {
        onEdt(() -> {
            // Each row whose last path element has the given name is selected. setSelectionRow
            // replaces the selection, so if several rows match, the last one wins.
            for (int i = 0; i < tree.getRowCount(); i++)
                if (tree.getPathForRow(i).getLastPathComponent().toString().equals(name))
                    tree.setSelectionRow(i);
        });
        click(w, "Delete");
    }

    Element filters() throws Exception {
        // Reads the whole Filters map from the global persistent data. Its children are keyed
        // Filter1, Filter2 and so on.
        return t.conduit.callMethod(global(), "getData", new ListElem().add("MarkVision").add("Filters"));
    }

    String global() throws Exception {
        // Asks the server's GetPersistentData rule for the id of the "global" data object. This id
        // is where filters are read and written.
        return t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    }

    /** The id of the root folder's child of that name, or null. */
    String childNamed(String name) throws Exception {
        // Goes through the root folder's child ids, asking each one for its name.
        for (core.ElementIterator i = t.conduit.callMethod("rootFolder", "getFolders").iterator(); i.hasNext();) {
            String id = i.next().stringValue();
            if (t.conduit.callMethod(id, "getName").stringValue().equals(name))
                return id;
        }
        return null;
    }

    String devices(String folder) throws Exception {
        return standin.Data.strings(t.conduit.callMethod(folder, "getDevices")).toString();
    }

    String background(String folder) throws Exception {
        return t.conduit.getData(folder + ".background").stringValue();
    }

    /** The folders of the schedule, or null when it is gone. */
    String schedule(String id) throws Exception {
        // Searches the service manager's scheduled events for the one with that scheduleId, and
        // reads the folders it targets from its printer selection.
        for (core.ElementIterator i = t.conduit.callMethod("serviceManager", "GetScheduledEvents").iterator(); i.hasNext();) {
            Element e = i.next();
            if (e.getChild("scheduleId").stringValue().equals(id))
                return standin.Data.strings(e.getChild("parameters").getChild("printerSelection").getChild("typeData")).toString();
        }
        return null;
    }

    <W extends ProxyTaskProvider> W open(W window, String task) throws Exception {
        // The window is recorded before activation, so it is disposed even if activation fails.
        windows.add(window);
        // The task is activated on the event thread with a fresh frame and an empty MVPanel.
        onEdt(() -> window.activateTask(t.conduit, TaskEnumerator.getInstance(t.conduit).getTask(task), new JFrame(), new MVPanel(t.conduit) {}));
        return window;
    }

    void click(Container c, String text) throws Exception {
        // The button must both exist and be enabled, since a disabled button's doClick does
        // nothing.
        waitFor(() -> find(c, AbstractButton.class, text) != null && find(c, AbstractButton.class, text).isEnabled());
        onEdt(() -> find(c, AbstractButton.class, text).doClick());
    }

    static List<String> items(JList list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++)
            items.add(list.getModel().getElementAt(i).toString());
        return items;
    }

    /** The first component of the type whose button text or accessible name is the given one (any when null). */
    static <T> T find(Container c, Class<T> type, String name) {
        // Returns the first match in depth-first order, or null when none matches.
        List<T> all = findAll(c, type, name);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T> List<T> findAll(Container c, Class<T> type, String name) {
        // Goes depth-first through child components, each one before its descendants. Windows that
        // are not children, such as dialogs, are searched separately.
        List<T> found = new ArrayList<T>();
        for (Component x : c.getComponents()) {
            AccessibleContext ac = x.getAccessibleContext();
            // When name is null every component of the type matches. Otherwise a button's text or
            // the accessible name must equal it.
            if (type.isInstance(x) && (name == null || x instanceof AbstractButton && ((AbstractButton) x).getText().equals(name)
                                       || ac != null && name.equals(ac.getAccessibleName())))
                found.add(type.cast(x));
            if (x instanceof Container)
                found.addAll(findAll((Container) x, type, name));
        }
        return found;
    }
}
