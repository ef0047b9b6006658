/*
 * Walks the new-device-policy task through its whole flow in one test against a test server.
 * open() activates the NewDevicePolicy task in a ClosingProxyTaskProvider window, checks the
 * buttons of the "New Policy" type dialog, clicks the chosen one and returns the ManagePolicyPanel
 * the window shows. The test then edits the setting tree, applies and undoes, picks a device in
 * the selection dialog, cancels, and finally makes GetSettingInfoByType fail to see the window
 * close with an error. The dialog and button helpers search live Swing components by title or
 * text, and settings() reduces a tree to its first checked setting.
 */
package com.dranotia.clientui.device.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.all;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.ClosingProxyTaskProvider;
import com.dranotia.markvision.taskprovision.TaskEnumerator;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.tree.TreePath;

import org.junit.Test;

import standin.Rule;
import standin.StandInException;
import testsupport.TestServer;

/** The new-device-policy job, from the task window the program opens. */
public class ManagePolicyPanelTest
{
  TestServer _t;
  /**
   * Shared parent for every task window the test opens.
   */
  JFrame _parent = new JFrame();
  /**
   * Filled by every open() call, so the last assertion expects exactly one error over the whole
   * test.
   */
  List _errors = new ArrayList();

  @Test
  public void newPolicy() throws Exception
  {
    _t = TestServer.start();
    try
    {
      // A saved "Policy 1" makes "Policy 2" the first free name.
      _t.conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Set").add(
          new MapElem().add("name", new StringElem("Policy 1")).add("data", new MapElem().add("policyType", new StringElem("Printer"))
              .add("policyDescription", new StringElem("")).add("settings", new MapElem())))));
      _parent.setBounds(0, 0, 800, 600);

      // For any printer
      final ClosingProxyTaskProvider window = new ClosingProxyTaskProvider();
      final ManagePolicyPanel panel = open(window, "ForAnyPrinter");
      // Waits until the proposed name is shown, the name field is enabled and the tree has its
      // category root.
      waitFor(() -> panel._name.getText().equals("Policy 2") && panel._name.isEnabled() && panel._tree.getModel().getRoot() instanceof CategoryNode);
      final CategoryNode root = (CategoryNode) panel._tree.getModel().getRoot();
      final CategoryNode quality = (CategoryNode) root.getChildAt(0);
      final PolicyNode darkness = (PolicyNode) quality.getChildAt(0);
      assertEquals("Printer / Print Quality / Darkness", root + " / " + quality + " / " + darkness);
      assertTrue(onEdt(() -> panel._applyButton.isEnabled()));

      // Check and edit: Apply needs a name (and a value for every checked setting).
      final JComboBox values = all(darkness._control, JComboBox.class).get(0);
      // Checking the box includes the setting; combo index 4 gives "printQuality.darkness=4".
      onEdt(() -> { darkness._checkBox.doClick(); values.setSelectedIndex(4); return null; });
      assertEquals("printQuality.darkness=4", settings(root));
      // A blank name disables Apply; a name that is already taken does not, because saving makes
      // it unique.
      onEdt(() -> { panel._name.setText(" "); return null; });
      assertFalse(onEdt(() -> panel._applyButton.isEnabled()));
      onEdt(() -> { panel._name.setText("Policy 1"); return null; });
      assertTrue(onEdt(() -> panel._applyButton.isEnabled()));
      // Clear the category, then set the setting to its default (2).
      onEdt(() -> { panel._tree.setSelectionPath(new TreePath(new Object[] { root, quality })); panel._clearButton.doClick(); return null; });
      assertEquals("", settings(root));
      assertTrue(onEdt(() -> panel._applyButton.isEnabled()));
      onEdt(() -> { panel._tree.setSelectionPath(new TreePath(new Object[] { root, quality, darkness })); panel._defaultsButton.doClick(); return null; });
      assertEquals("printQuality.darkness=2", settings(root));

      // Apply saves under a unique name; Configure Get returns what was saved.
      onEdt(() -> { values.setSelectedIndex(3); panel._applyButton.doClick(); return null; });
      waitFor(() -> panel._undoButton.getText().equals("Undo") && panel._name.getText().equals("Policy 1 (2)"));
      // _policy holds the saved policy's name, used to read it back.
      Element saved = get(panel._policy);
      assertEquals("Policy 1 (2) Printer {printQuality.darkness=3}", saved.getChild("policyName").stringValue() + " "
          + saved.getChild("policyType").stringValue() + " " + saved.getChild("settings").stringValue());

      // Undo restores the saved state.
      onEdt(() -> { values.setSelectedIndex(0); panel._name.setText("Other"); return null; });
      assertTrue(onEdt(() -> panel._undoButton.isEnabled()));
      onEdt(() -> { panel._undoButton.doClick(); return null; });
      waitFor(() -> panel._name.getText().equals("Policy 1 (2)") && settings(root).equals("printQuality.darkness=3"));
      onEdt(() -> { window.dispose(); return null; });

      // Based on a specific device: the tree shows the device's current values.
      final ClosingProxyTaskProvider deviceWindow = new ClosingProxyTaskProvider();
      final ManagePolicyPanel devicePanel = open(deviceWindow, "BasedOnASpecificDevice");
      // Picking a device opens the selection dialog; OK must be enabled before it is clicked.
      final JDialog picker = waitForDialog("Device Selection");
      final JList devices = all(picker, JList.class).get(0);
      waitFor(() -> indexOf(devices, "Lobby Printer") >= 0);
      onEdt(() -> { devices.setSelectedIndex(indexOf(devices, "Lobby Printer")); return null; });
      final AbstractButton ok = button(picker, "OK");
      waitFor(() -> ok.isEnabled());
      onEdt(() -> { ok.doClick(); return null; });
      waitFor(() -> devicePanel._description.getText().equals("Lobby Printer") && devicePanel._name.isEnabled());
      assertEquals("printQuality.darkness=2", settings((Node) devicePanel._tree.getModel().getRoot()));
      // The unsaved policy's Cancel closes the window, and so does Cancel in the type dialog.
      onEdt(() -> { devicePanel._undoButton.doClick(); return null; });
      waitFor(() -> !deviceWindow.isDisplayable());
      final ClosingProxyTaskProvider cancelled = new ClosingProxyTaskProvider();
      open(cancelled, "Cancel");
      waitFor(() -> !cancelled.isDisplayable());

      // A server without setting information for printers: the choice reports it and closes.
      final Rule callService = _t.store.rule("CallService");
      _t.store.rule("CallService", (session, args) -> {
        if (args.getChild(2).getChild(0).stringValue().equals("GetSettingInfoByType"))
          throw new StandInException("no policies for type Printer");
        return callService.call(session, args);
      });
      final ClosingProxyTaskProvider failed = new ClosingProxyTaskProvider();
      open(failed, "ForAnyPrinter");
      waitFor(() -> !failed.isDisplayable());
      // The failure is reported once, as the PolicySaveError label.
      assertEquals("[" + VisualProxy._labels.getString("PolicySaveError") + "]", _errors.toString());
    }
    finally
    {
      _t.close();
    }
  }

  /** Opens the task window and answers the type dialog with the button of the label key. */
  ManagePolicyPanel open(final ClosingProxyTaskProvider window, String choice) throws Exception
  {
    // Bare control panel that receives the task's type 5 error events.
    final MVPanel control = new MVPanel(_t.conduit) {};
    control.registerForEvent(5, (source, data, type) -> _errors.add(data));
    onEdt(() -> { window.activateTask(_t.conduit, TaskEnumerator.getInstance(_t.conduit).getTask("NewDevicePolicy"), _parent, control); return null; });
    final JDialog dialog = waitForDialog("New Policy");
    waitFor(() -> window.isShowing());
    List texts = new ArrayList();
    for (AbstractButton b : all(dialog, AbstractButton.class))
      texts.add(b.getText());
    // The type dialog must offer exactly these buttons, in this order.
    assertEquals("[For any printer, For any print server, Based on a specific device, Continue, Cancel]", texts.toString());
    final AbstractButton chosen = button(dialog, VisualProxy._labels.getString(choice));
    final AbstractButton next = button(dialog, "Continue");
    // Cancel is clicked alone; any other choice is followed by Continue.
    onEdt(() -> { chosen.doClick(); if (chosen != button(dialog, "Cancel")) next.doClick(); return null; });
    return all(window.getContentPane(), ManagePolicyPanel.class).get(0);
  }

  String settings(Node root) throws Exception
  {
    // Collects the tree's checked settings into a map and returns "" when there are none,
    // otherwise the first as name=value, for example "printQuality.darkness=3".
    return onEdt(() -> { MapElem m = new MapElem(); root.getSettings(m); return m.getNumChildren() == 0 ? "" : m.getChildNames().nextElement() + "=" + m.getChild(0); });
  }

  Element get(String id) throws Exception
  {
    return _t.conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
        new ListElem().add("Get").add(new MapElem().add("name", new StringElem(id)))));
  }

  static int indexOf(JList list, String text)
  {
    // Returns the first index whose text contains the given text, or -1.
    for (int i = 0; i < list.getModel().getSize(); i++)
      if (String.valueOf(list.getModel().getElementAt(i)).contains(text))
        return i;
    return -1;
  }

  static AbstractButton button(Container c, String text)
  {
    for (AbstractButton b : all(c, AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    // A missing button fails the test at once.
    throw new AssertionError("no button " + text);
  }

  static JDialog waitForDialog(final String title) throws Exception
  {
    return waitFor(() -> {
      JDialog dialog = null;
      // Gives null until a showing JDialog with exactly this title exists; if several match, the
      // last one in getWindows() order is taken.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
          dialog = (JDialog) w;
      return dialog;
    });
  }
}
