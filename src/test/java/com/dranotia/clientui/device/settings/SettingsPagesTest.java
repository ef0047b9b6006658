/*
 * Tests of the device settings tasks against a TestServer: each test selects devices in the main
 * window's device list, launches a task and drives the settings page it opens. Every Swing change
 * and click runs on the event thread through onEdt, and waitFor polls until the page, the server
 * data or an event message matches. The messages list collects the main panel's events of types 5
 * to 7, and many tests assert on it. The helpers read state back from the server: data by dotted
 * path, and a device's setting info and its current value.
 */
package com.dranotia.clientui.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.all;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;

import com.dranotia.markvision.MainWindowTest;
import com.dranotia.markvision.MarkVisionPanel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Window;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/**
 * The device settings tasks, each opened as the main window opens a task: the devices selected in
 * its device list and the task launched through MarkVisionPanel.
 */
public class SettingsPagesTest {
    TestServer t;
    JFrame frame;
    MarkVisionPanel main;
    /**
     * Every entry is "type:data", for example "7:Finished applying fax changes". A Vector's
     * methods are synchronized, so the listeners' adds and the test's contains and indexOf calls
     * need no other locking.
     */
    final List<String> messages = new Vector<String>();

    @Before
    public void start() throws Exception {
        // The frame and the main panel are opened anew for each test, so selections and pages
        // don't carry over between tests.
        t = TestServer.start();
        frame = MainWindowTest.openMainFrame(t);
        main = all(frame.getContentPane(), MarkVisionPanel.class).get(0);
        // Listens for event types 5, 6 and 7. In these tests 5 carries apply errors, 6 carries
        // per-device warnings and 7 carries progress and completion notices.
        for (int i = 5; i <= 7; i++)
            main.registerForEvent(i, (source, data, type) -> messages.add(type + ":" + data));
    }

    @After
    public void stop() throws Exception {
        // invokeAndWait disposes each window on the event thread and returns only when it is done,
        // so no window is still open when the server closes.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
        t.close();
    }

    /** Selects the devices in the main window's list, launches the task and gives its SettingsPage. */
    SettingsPage open(String task, String target) throws Exception {
        // The target is a ";"-separated list of device ids. Putting them in a set makes order and
        // repeats irrelevant, so "dev4;dev2" and "dev2;dev4" pick the same devices.
        Set<String> devices = new HashSet<>(Arrays.asList(target.split(";")));
        List<String> names = new Vector<>();
        // The list shows device names, not ids, so each id's name is read from the server's
        // "<id>.getName" data.
        for (String device : devices)
            names.add(data(device + ".getName"));
        JList list = MainWindowTest.deviceList(frame);
        // A label whose name arrives moves to its sorted place later, so the indices are read in
        // the same Swing step that selects them.
        Callable<int[]> selection = () -> IntStream.range(0, list.getModel().getSize())
            .filter(i -> names.contains(list.getModel().getElementAt(i).toString())).toArray();
        // Waits until the list holds a row for every name. Selecting earlier would select only
        // some of the devices.
        waitFor(() -> selection.call().length == names.size());
        // The task is launched and the devices are selected in one event-thread step, so the list
        // can't change between the two.
        onEdt(() -> {
            main.launchTask(task);
            list.setSelectedIndices(selection.call());
            return null;
        });
        // Polls for the page whose "Target" parameter names exactly these devices in any order.
        // Pages opened earlier in the same test stay in the frame, so the first page found is not
        // enough.
        return waitFor(() -> all(frame, SettingsPage.class).stream()
            .filter(p -> devices.equals(new HashSet<>(Arrays.asList(((String) p._params.get("Target")).split(";")))))
            .findFirst().orElse(null));
    }

    /** The panel of the settings page. */
    static Object panel(SettingsPage page) {
        // The page's component page holds the panels it shows, and these tests use its first one.
        return ((ComponentSettingsPage) page._page)._proxies.firstElement();
    }

    String data(String path) throws Exception {
        return t.connection.getData(path).stringValue();
    }

    /** The device's setting info as the server gives it. */
    Element setting(String device, String name) throws Exception {
        // Names the single device as a Printer "deviceIdList" target and asks the settingManager
        // for just the one setting. The reply is keyed by setting name, so the info is taken from
        // the child with that name.
        MapElem typeId = new MapElem().add("typeData", new ListElem().add(device))
                                      .add("settingType", new StringElem("Printer"))
                                      .add("typeName", new StringElem("deviceIdList"));
        return t.conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeId).add(new ListElem().add(name)))
                        .getChild(name);
    }

    static String current(Element setting) {
        // The "current" child names the chosen option, and that option's value sits under
        // "<option>.value". If "current" is "opt4", the result is the string at "opt4.value".
        return setting.getChild(setting.getChild("current").stringValue() + ".value").stringValue();
    }

    @Test
    public void communityNameIsChangedForOneAndForSeveralDevices() throws Exception {
        // Making dev2's familyId -1 sets up the two-device page below, where dev2 must still
        // accept the shared name.
        t.connection.setData("dev2.familyId", new IntegerElem(-1));
        SettingsPage page = open("CommunityName", "dev4");
        CommunityNamePanel panel = (CommunityNamePanel) panel(page);
        // The field is null or not yet the first component until the page has loaded, so the test
        // waits for both.
        waitFor(() -> panel._communityName != null && panel.getComponent(0) == panel._communityName);
        assertEquals("public", panel._communityName.getText());
        onEdt(() -> panel._communityName.setText("abcdefghijklmnopqrstuvwxyz0123"));
        // The field keeps at most 25 characters, so the 30-character input is cut after "y".
        assertEquals("abcdefghijklmnopqrstuvwxy", panel._communityName.getText());
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> data("dev4.configuration.readCommunityName").equals("abcdefghijklmnopqrstuvwxy"));

        SettingsPage several = open("CommunityName", "dev4;dev2");
        CommunityNamePanel both = (CommunityNamePanel) panel(several);
        waitFor(() -> both._communityName != null && both.getComponent(0) == both._communityName);
        // With two devices the field starts empty and does not show either device's name.
        assertEquals("", both._communityName.getText());
        onEdt(() -> both._communityName.setText("shared"));
        onEdt(() -> several._applyButton.doClick());
        waitFor(() -> data("dev4.configuration.readCommunityName").equals("shared")
                      && data("dev2.configuration.readCommunityName").equals("shared"));
    }

    @Test
    public void communityNameIsReadOnlyWhereTheFamilySaysSo() throws Exception {
        SettingsPage page = open("CommunityName", "dev1");
        CommunityNamePanel panel = (CommunityNamePanel) panel(page);
        // Where dev1's family makes the name read-only, the value shows in a label and no text
        // field is created.
        waitFor(() -> "public".equals(((JLabel) panel.getComponent(0)).getText()));
        assertNull(panel._communityName);

        CommunityNamePanel several = (CommunityNamePanel) panel(open("CommunityName", "dev4;dev1"));
        // For a mix of devices that includes a read-only one, the label says "Not configurable" in
        // place of a value.
        waitFor(() -> "Not configurable".equals(((JLabel) several.getComponent(0)).getText()));
        assertNull(several._communityName);
    }

    @Test
    public void printerSpeedIsShownInItsUnitsWording() throws Exception {
        PrinterSpeedPanel panel = (PrinterSpeedPanel) panel(open("PrinterSpeedSettings", "dev1"));
        waitFor(() -> panel.getText().equals("45 pages per minute"));

        PrinterSpeedPanel several = (PrinterSpeedPanel) panel(open("PrinterSpeedSettings", "dev1;dev2"));
        // Shown alone, dev1's speed appears as "45 pages per minute". For dev1 and dev2 together
        // the speed is "Not configurable".
        waitFor(() -> several.getText().equals("Not configurable"));
    }

    @Test
    public void gradedDarknessOffersTheDevicesChoicesAndAppliesOne() throws Exception {
        SettingsPage page = open("Darkness", "dev1");
        GradedDarknessPanel panel = (GradedDarknessPanel) panel(page);
        // dev1 offers five darkness levels, and the combo's item count reaches 5 only once they
        // have loaded.
        waitFor(() -> panel._darknessCombo.getItemCount() == 5);
        assertEquals("2", panel._darknessCombo.getSelectedItem().toString());
        onEdt(() -> panel._darknessCombo.setSelectedIndex(4));
        onEdt(() -> page._applyButton.doClick());
        // Picking index 4 and applying makes the server's current darkness "4".
        waitFor(() -> current(setting("dev1", "printQuality.darkness")).equals("4"));
    }

    @Test
    public void gradedDarknessReportsRefusalsAndWarningsPerDevice() throws Exception {
        SettingsPage page = open("Darkness", "dev2;dev5;dev3");
        GradedDarknessPanel panel = (GradedDarknessPanel) panel(page);
        // dev3 supports 0-2 only
        waitFor(() -> panel._darknessCombo.getItemCount() == 3);
        // Index -1 means no level is preselected for this mix of devices.
        assertEquals(-1, panel._darknessCombo.getSelectedIndex());
        onEdt(() -> panel._darknessCombo.setSelectedIndex(1));
        onEdt(() -> page._applyButton.doClick());
        // Both messages are awaited: an error (type 5) naming one device and a warning (type 6)
        // naming another. The apply goes on past them.
        waitFor(() -> messages.contains("5:Error applying settings changes - Mail Room")
                      && messages.contains("6:Darkness could not be applied to Accounting Color: the darkness is set at the operator panel"));
        // dev2 took level 1 while dev5 kept 2, so each device's result stands on its own.
        assertEquals("1", current(setting("dev2", "printQuality.darkness")));
        assertEquals("2", current(setting("dev5", "printQuality.darkness")));
    }

    @Test
    public void aDarknessRowOfOneDeviceSendsTheSettingsInformation() throws Exception {
        FaxSettingsPanel fax = (FaxSettingsPanel) panel(open("FaxSettings", "dev4"));
        // The fax panel is complete only once it holds five row proxies. Row 2 holds a graded
        // darkness control.
        waitFor(() -> fax._proxies.size() == 5);
        SettingsRowPanel redial = (SettingsRowPanel) fax._proxies.get(2);
        GradedDarknessPanel control = waitFor(() -> (GradedDarknessPanel) redial._controls.get(0));
        onEdt(() -> control._darknessCombo.setSelectedIndex(4));
        HashMap updates = new HashMap();
        // getUpdatedSettings fills the map keyed by device id. Each value is a list of changes,
        // and the first change's "info" describes the setting.
        control.getUpdatedSettings(null, updates);
        Element info = ((ListElem) updates.get("dev4")).getChild(0).getChild("info");
        assertEquals("graded", info.getChild("type").stringValue());
    }

    @Test
    public void faxModeIsReadItsRowsShownAndAChangeApplied() throws Exception {
        SettingsPage page = open("FaxSettings", "dev4");
        FaxSettingsPanel fax = (FaxSettingsPanel) panel(page);
        // The mode combo and all five rows load separately, so the test waits for both.
        waitFor(() -> fax._modeCombo != null && fax._proxies.size() == 5);
        assertEquals("Analog", fax._modeCombo.getSelectedItem());
        SettingsRowPanel station = (SettingsRowPanel) fax._proxies.get(0);
        waitFor(() -> station._controls.size() == 2);
        // Row 0's second control is the station-name text area.
        ControlFactory.VMTextAreaControl name = (ControlFactory.VMTextAreaControl) station._controls.get(1);
        assertEquals("Second Floor", name._text.getText());
        onEdt(() -> name._text.setText("Front Desk"));
        // the rows of the mode left go, and their change with them
        onEdt(() -> fax._modeCombo.setSelectedIndex(1));
        // Switching to mode 1 leaves two rows. The edited station-name row is among those removed.
        assertEquals(2, fax._proxies.size());
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> messages.contains("7:Finished applying fax changes"));
        assertEquals("1", current(setting("dev4", "fax.general.faxMode")));
        // The station name is still "Second Floor", so the dropped row's edit was never sent.
        assertEquals("Second Floor", current(setting("dev4", "fax.analog.stationName")));

        // A print server without fax settings refuses a change of a later row: the apply ends
        // once every row reported, with the error naming it.
        t.connection.setData("dev2.category", new StringElem("PrintServer"));
        SettingsPage both = open("FaxSettings", "dev4;dev2");
        FaxSettingsPanel faxes = (FaxSettingsPanel) panel(both);
        waitFor(() -> faxes._modeCombo != null);
        // Mode index 0 brings back the rows that hold the redial control.
        onEdt(() -> faxes._modeCombo.setSelectedIndex(0));
        SettingsRowPanel redial = (SettingsRowPanel) faxes._proxies.get(2);
        waitFor(() -> redial._controls.size() == 1);
        onEdt(() -> ((GradedDarknessPanel) redial._controls.get(0))._darknessCombo.setSelectedIndex(4));
        // Clearing the list first means the checks below see only this apply's messages.
        messages.clear();
        onEdt(() -> both._applyButton.doClick());
        // The test first waits for the bare error and then checks for the one that names the
        // device. Its assertions also show that no "Finished" message came and that dev4 still
        // took the value.
        waitFor(() -> messages.contains("5:Error applying settings changes"));
        assertTrue(messages.contains("5:Error applying settings changes - Accounting Color"));
        assertFalse(messages.contains("7:Finished applying settings changes"));
        assertEquals("4", current(setting("dev4", "fax.analog.redialCount")));
    }

    @Test
    public void faxPanelRefreshedHoldsOneSetOfRows() throws Exception {
        FaxSettingsPanel fax = (FaxSettingsPanel) panel(open("FaxSettings", "dev4"));
        // The waitFor returns the row container once five rows exist, so the refreshed panel can
        // be told apart by identity.
        JPanel rows = waitFor(() -> fax._proxies.size() == 5 ? fax._proxyPanel : null);
        onEdt(() -> fax.refresh());
        // A new container with six components and still five proxies shows that a refresh replaces
        // the rows and does not add a second set.
        waitFor(() -> fax._proxyPanel != rows && fax._proxyPanel.getComponentCount() == 6);
        assertEquals(5, fax._proxies.size());
    }

    @Test
    public void settingsTableFillsARowPerDeviceAndRefreshesAnInactiveOne() throws Exception {
        SettingsPage page = open("DeviceSettingsTable", "dev1;dev2;dev3");
        MultipleDeviceSettingsTable table = (MultipleDeviceSettingsTable) panel(page);
        // A _calls count of 0 is read as no outstanding loads. Row 2's inactive editor appears
        // only after its status arrives.
        waitFor(() -> table._calls == 0 && table._table.getRowCount() == 3
                      && ((MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(2))._inactiveEditor != null);
        // the rows follow the list: Accounting Color, Lobby Printer, Warehouse Label
        MultipleDeviceSettingsTable.MultipleTableRowRenderer lobby =
            (MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(1);
        assertEquals("Lobby Printer", lobby._name);
        // The speed column's position is looked up from _params and not fixed, so the test keeps
        // working if the columns are reordered.
        waitFor(() -> ((JLabel) lobby._components[table._params.indexOf("Speed")]).getText().equals("45 pages per minute"));
        // sorted by speed: the label printer (8) comes first
        assertEquals("dev3", ((MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._table.getValueAt(0, 0))._device);

        MultipleDeviceSettingsTable.MultipleTableRowRenderer inactive =
            (MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(2);
        // The inactive editor's own refresh button refreshes that device, and events report when
        // the refresh starts and finishes.
        onEdt(() -> inactive._inactiveEditor._component._refreshButton.doClick());
        waitFor(() -> messages.contains("7:Finished refreshing Warehouse Label"));
        assertTrue(messages.indexOf("7:Refreshing Warehouse Label") < messages.indexOf("7:Finished refreshing Warehouse Label"));
        // a status heard after the refresh: the unchanged device still shows inactive
        t.connection.setData("dev1.bidiStatus", new StringElem("bidiInactive"));
        t.conduit.callMethod("dev1", "refresh");
        waitFor(() -> lobby._inactiveEditor != null);
        assertNotNull(inactive._inactiveEditor);
    }

    @Test
    public void anInactiveRowKeepsItsEditorWhenTheStatusComesAgain() throws Exception {
        MultipleDeviceSettingsTable table = (MultipleDeviceSettingsTable) panel(open("DeviceSettingsTable", "dev3"));
        MultipleDeviceSettingsTable.MultipleTableRowRenderer row =
            (MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(0);
        waitFor(() -> table._calls == 0 && row._inactiveEditor != null);
        // The event is sent straight from the test thread. The empty onEdt step then lets any work
        // it queued on the event thread finish before the assertion.
        row.event("dev3", "bidiStatus", new StringElem("bidiInactive"));
        onEdt(() -> { });
        assertNotNull(row._inactiveEditor);
    }

    @Test
    public void undoReloadsTheSettingsAndDisablesApply() throws Exception {
        SettingsPage page = open("CommunityName", "dev4");
        CommunityNamePanel panel = (CommunityNamePanel) panel(page);
        waitFor(() -> panel._communityName != null && panel.getComponent(0) == panel._communityName);
        // Apply is disabled until something changes.
        assertFalse(page._applyButton.isEnabled());
        onEdt(() -> panel._communityName.setText("changed"));
        assertTrue(page._applyButton.isEnabled() && page._undoButton.isEnabled());
        onEdt(() -> page._undoButton.doClick());
        // The panel is fetched again because undo reloads the page's settings. The reloaded field
        // must show the server's "public" once more.
        CommunityNamePanel reloaded = (CommunityNamePanel) panel(page);
        waitFor(() -> reloaded._communityName != null && reloaded._communityName.getText().equals("public"));
        assertFalse(page._applyButton.isEnabled() || page._undoButton.isEnabled());
    }
}
