package com.dranotia.clientui.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.all;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.device.MultiDeviceSingleProxyPage;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/**
 * The device settings tasks, each opened as the main window opens a task for the selected
 * devices: a MultiDeviceSingleProxyPage with the task's parameters from MarkVision.properties.
 */
public class SettingsPagesTest {
    TestServer t;
    JFrame frame;
    final List<String> messages = new Vector<String>();

    @Before
    public void start() throws Exception {
        t = TestServer.start();
    }

    @After
    public void stop() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        if (t != null)
            t.close();
    }

    /** Opens the task for the devices, as MarkVisionPanel does, and gives its SettingsPage. */
    SettingsPage open(String task, String target) throws Exception {
        ConfigResource mv = ConfigResourceManager.getConfigResource("MarkVision");
        String prefix = "Tasks." + task + ".";
        Hashtable params = new Hashtable();
        params.put("Proxy", mv.getValue(prefix + "proxy"));
        params.put("DeviceType", mv.getValue(prefix + "devicetype"));
        String capability = mv.getValue(prefix + "capability").replace(';', '\n');
        params.put("Capability", capability.endsWith("\n") ? capability : capability + "\n");
        if (mv.containsKey(prefix + "observeBidi"))
            params.put("ObserveBidi", Boolean.valueOf(mv.getValue(prefix + "observeBidi")));
        Hashtable proxyParams = new Hashtable();
        proxyParams.put("Settings", mv.getValue(prefix + "settings"));
        params.put("Params", proxyParams);
        MVEventListener recorder = (source, data, type) -> messages.add(type + ":" + data);
        SwingUtilities.invokeAndWait(() -> {
            MultiDeviceSingleProxyPage page = new MultiDeviceSingleProxyPage(t.conduit, params);
            for (int i = 5; i <= 7; i++)
                page.registerForEvent(i, recorder);
            frame = new JFrame();
            frame.add(page);
            frame.pack();
            page.refresh(target);
        });
        return waitFor(() -> all(frame, SettingsPage.class).stream().findFirst().orElse(null));
    }

    /** The panel of the settings page. */
    static Object panel(SettingsPage page) {
        return ((ComponentSettingsPage) page._page)._proxies.firstElement();
    }

    String data(String path) throws Exception {
        return t.connection.getData(path).stringValue();
    }

    /** The device's setting info as the server gives it. */
    Element setting(String device, String name) throws Exception {
        MapElem typeId = new MapElem().add("typeData", new ListElem().add(device))
                                      .add("settingType", new StringElem("Printer"))
                                      .add("typeName", new StringElem("deviceIdList"));
        return t.conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeId).add(new ListElem().add(name)))
                        .getChild(name);
    }

    static String current(Element setting) {
        return setting.getChild(setting.getChild("current").stringValue() + ".value").stringValue();
    }

    @Test
    public void communityNameIsChangedForOneAndForSeveralDevices() throws Exception {
        t.connection.setData("dev2.familyId", new IntegerElem(-1));
        SettingsPage page = open("CommunityName", "dev4");
        CommunityNamePanel panel = (CommunityNamePanel) panel(page);
        waitFor(() -> panel._communityName != null && panel.getComponent(0) == panel._communityName);
        assertEquals("public", panel._communityName.getText());
        onEdt(() -> panel._communityName.setText("abcdefghijklmnopqrstuvwxyz0123"));
        assertEquals("abcdefghijklmnopqrstuvwxy", panel._communityName.getText());
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> data("dev4.configuration.readCommunityName").equals("abcdefghijklmnopqrstuvwxy"));
        frame.dispose();

        SettingsPage several = open("CommunityName", "dev4;dev2");
        CommunityNamePanel both = (CommunityNamePanel) panel(several);
        waitFor(() -> both._communityName != null && both.getComponent(0) == both._communityName);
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
        waitFor(() -> "public".equals(((JLabel) panel.getComponent(0)).getText()));
        assertNull(panel._communityName);
        frame.dispose();

        CommunityNamePanel several = (CommunityNamePanel) panel(open("CommunityName", "dev4;dev1"));
        waitFor(() -> "Not configurable".equals(((JLabel) several.getComponent(0)).getText()));
        assertNull(several._communityName);
    }

    @Test
    public void printerSpeedIsShownInItsUnitsWording() throws Exception {
        PrinterSpeedPanel panel = (PrinterSpeedPanel) panel(open("PrinterSpeedSettings", "dev1"));
        waitFor(() -> panel.getText().equals("45 pages per minute"));
        frame.dispose();

        PrinterSpeedPanel several = (PrinterSpeedPanel) panel(open("PrinterSpeedSettings", "dev1;dev2"));
        waitFor(() -> several.getText().equals("Not configurable"));
    }

    @Test
    public void gradedDarknessOffersTheDevicesChoicesAndAppliesOne() throws Exception {
        SettingsPage page = open("Darkness", "dev1");
        GradedDarknessPanel panel = (GradedDarknessPanel) panel(page);
        waitFor(() -> panel._darknessCombo.getItemCount() == 5);
        assertEquals("2", panel._darknessCombo.getSelectedItem().toString());
        onEdt(() -> panel._darknessCombo.setSelectedIndex(4));
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> current(setting("dev1", "printQuality.darkness")).equals("4"));
    }

    @Test
    public void gradedDarknessReportsRefusalsAndWarningsPerDevice() throws Exception {
        SettingsPage page = open("Darkness", "dev2;dev5;dev3");
        GradedDarknessPanel panel = (GradedDarknessPanel) panel(page);
        // dev3 supports 0-2 only
        waitFor(() -> panel._darknessCombo.getItemCount() == 3);
        assertEquals(-1, panel._darknessCombo.getSelectedIndex());
        onEdt(() -> panel._darknessCombo.setSelectedIndex(1));
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> messages.contains("5:Error applying settings changes - Mail Room")
                      && messages.contains("6:Darkness could not be applied to Accounting Color: the darkness is set at the operator panel"));
        assertEquals("1", current(setting("dev2", "printQuality.darkness")));
        assertEquals("2", current(setting("dev5", "printQuality.darkness")));
    }

    @Test
    public void faxModeIsReadItsRowsShownAndAChangeApplied() throws Exception {
        SettingsPage page = open("FaxSettings", "dev4");
        FaxSettingsPanel fax = (FaxSettingsPanel) panel(page);
        waitFor(() -> fax._modeCombo != null && fax._proxies.size() == 5);
        assertEquals("Analog", fax._modeCombo.getSelectedItem());
        SettingsRowPanel station = (SettingsRowPanel) fax._proxies.get(0);
        waitFor(() -> station._controls.size() == 2);
        ControlFactory.VMTextAreaControl name = (ControlFactory.VMTextAreaControl) station._controls.get(1);
        assertEquals("Second Floor", name._text.getText());
        onEdt(() -> name._text.setText("Front Desk"));
        onEdt(() -> fax._modeCombo.setSelectedIndex(1));
        assertEquals(7, fax._proxies.size());
        onEdt(() -> page._applyButton.doClick());
        MapElem typeId = new MapElem().add("typeData", new ListElem().add("dev4"))
                                      .add("settingType", new StringElem("PrintServer"))
                                      .add("typeName", new StringElem("deviceIdList"));
        waitFor(() -> {
            Element info = t.conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeId)
                .add(new ListElem().add("fax.general.faxMode").add("fax.analog.stationName")));
            return current(info.getChild("fax.general.faxMode")).equals("1")
                   && current(info.getChild("fax.analog.stationName")).equals("Front Desk");
        });
    }

    @Test
    public void settingsTableFillsARowPerDeviceAndRefreshesAnInactiveOne() throws Exception {
        SettingsPage page = open("DeviceSettingsTable", "dev1;dev2;dev3");
        MultipleDeviceSettingsTable table = (MultipleDeviceSettingsTable) panel(page);
        waitFor(() -> table._calls == 0 && table._table.getRowCount() == 3
                      && ((MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(2))._inactiveEditor != null);
        MultipleDeviceSettingsTable.MultipleTableRowRenderer first =
            (MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(0);
        assertEquals("Lobby Printer", first._name);
        waitFor(() -> ((JLabel) first._components[table._params.indexOf("Speed")]).getText().equals("45 pages per minute"));
        // sorted by speed: the label printer (8) comes first
        assertEquals("dev3", ((MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._table.getValueAt(0, 0))._device);

        MultipleDeviceSettingsTable.MultipleTableRowRenderer inactive =
            (MultipleDeviceSettingsTable.MultipleTableRowRenderer) table._rows.get(2);
        onEdt(() -> inactive._inactiveEditor._component._refreshButton.doClick());
        waitFor(() -> messages.contains("7:Finished refreshing Warehouse Label"));
        assertTrue(messages.indexOf("7:Refreshing Warehouse Label") < messages.indexOf("7:Finished refreshing Warehouse Label"));
    }

    @Test
    public void applyAndUndoNameTheChangedGroups() throws Exception {
        SettingsPage page = open("CommunityName", "dev4");
        CommunityNamePanel panel = (CommunityNamePanel) panel(page);
        waitFor(() -> panel._communityName != null && panel.getComponent(0) == panel._communityName);
        assertFalse(page._applyButton.isEnabled());
        onEdt(() -> panel._communityName.setText("changed"));
        assertTrue(page._applyButton.isEnabled() && page._undoButton.isEnabled());
        onEdt(() -> page._undoButton.doClick());
        CommunityNamePanel reloaded = (CommunityNamePanel) panel(page);
        waitFor(() -> reloaded._communityName != null && reloaded._communityName.getText().equals("public"));
        assertFalse(page._applyButton.isEnabled() || page._undoButton.isEnabled());

        onEdt(() -> reloaded._communityName.setText("applied"));
        onEdt(() -> page._applyButton.doClick());
        waitFor(() -> messages.contains("7:Finished applying settings changes: Read community name"));
        assertTrue(messages.contains("7:Applying settings changes: Read community name"));
        assertEquals("applied", data("dev4.configuration.readCommunityName"));
        assertFalse(page._applyButton.isEnabled());
    }
}
