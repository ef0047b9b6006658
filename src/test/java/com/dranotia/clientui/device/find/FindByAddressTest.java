/*
 * Tests the quick find-by-address control of TargetSelectionPanel against a test server that each
 * test starts itself. open() builds the panel in a frame on the Swing thread, collects the text of
 * its type 5 and 7 events in _messages, and waits until the address box is enabled and the device
 * list has entries. find() sets the combo editor's text, waits for Find to enable and clicks it.
 * Results are checked through the sorted names in the device list, the recorded messages, and the
 * server's Discovery configuration and persistent data. Some tests swap the server's CallService
 * rule so a single call fails or never finishes.
 */
package com.dranotia.clientui.device.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.MVEventListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Test;

import standin.Rule;
import standin.StandInException;
import testsupport.TestServer;

/** Quick find by address, as the device selection panel shows it above the device list. */
public class FindByAddressTest
{
   TestServer _t;
   JFrame _frame;
   TargetSelectionPanel _panel;
   /**
    * Listeners add to this while the test thread polls it, hence the synchronized wrapper.
    */
   final List<String> _messages = Collections.synchronizedList(new ArrayList<String>());

   @After
   public void close() throws Exception
   {
      // Either field is null when a test failed before creating it; the panel is shut down before
      // its frame is disposed.
      if (_frame != null)
         SwingUtilities.invokeAndWait(() -> { _panel.shutDown(); _frame.dispose(); });
      if (_t != null)
         _t.close();
   }

   /** Opens the device selection panel and waits for quick find to be ready. */
   void open() throws Exception
   {
      _panel = onEdt(() -> {
         TargetSelectionPanel p = new TargetSelectionPanel(_t.conduit, new Hashtable());
         MVEventListener messages = new MVEventListener() {
            public boolean eventOccurred(Object source, Object data, int type) {
               _messages.add((String)data);
               return true;
            }
         };
         p.registerForEvent(5, messages);
         p.registerForEvent(7, messages);
         _frame = new JFrame();
         _frame.getContentPane().add(p);
         _frame.setSize(400, 500);
         _frame.setVisible(true);
         return p;
      });
      // Ready means the address combo is enabled and the device list is not empty.
      waitFor(() -> _panel._find._address.isEnabled() && _panel._results._deviceList.getModel().getSize() > 0);
   }

   /** Types the text and presses Find. */
   void find(String text) throws Exception
   {
      type(text);
      // Find is disabled for text the control rejects (see "bad..name"), so the click only happens
      // once the typed text has been accepted.
      waitFor(() -> _panel._find._findButton.isEnabled());
      onEdt(() -> { _panel._find._findButton.doClick(); return null; });
   }

   void type(String text) throws Exception
   {
      // Sets the editor component's text directly, with no Enter key, so only Find starts a
      // search.
      onEdt(() -> { ((JTextField)_panel._find._address.getEditor().getEditorComponent()).setText(text); return null; });
   }

   /** The names in the device list, sorted. */
   List<String> listed() throws Exception
   {
      return onEdt(() -> {
         List<String> names = new ArrayList<String>();
         ListModel model = _panel._results._deviceList.getModel();
         for (int i = 0; i < model.getSize(); i++)
            names.add(model.getElementAt(i).toString());
         // Sorted so that comparisons do not depend on the order the panel uses.
         Collections.sort(names);
         return names;
      });
   }

   void waitForList(String expected) throws Exception
   {
      // Polls every 50 ms for up to 10 seconds, then asserts once, so a timeout fails with the
      // last listing in the message.
      long end = System.currentTimeMillis() + 10000;
      while (!listed().toString().equals(expected) && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertEquals(expected, listed().toString());
   }

   void waitForMessage(String message) throws Exception
   {
      waitFor(() -> _messages.contains(message));
   }

   Element discoveryAddresses() throws Exception
   {
      // Each child of the IP section's "include addresses" list has an "address" child; the
      // duplicate check counts on those.
      return _t.conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")))
         .getChild("data").getChild("IP").getChild("include addresses");
   }

   @Test
   public void knownAddressNarrowsTheList() throws Exception
   {
      _t = TestServer.start();
      open();
      // The search is tried with an IP address, then a plain host name, then a host name pattern.
      find("192.168.5.5");
      waitForList("[Second Floor Server]");
      waitForMessage("Found 1 device(s) with address 192.168.5.5.");
      find("mailroom");
      waitForList("[Mail Room]");
      waitForMessage("Found 1 device(s) with address mailroom.");
      // In a host name "*" matches any run of characters and "?" any one character.
      find("*printe?");
      waitForList("[Lobby Printer]");
      waitForMessage("Found 1 device(s) with address *printe?.");
   }

   @Test
   public void unknownAddressIsDiscoveredAndAddedOnce() throws Exception
   {
      _t = TestServer.start();
      open();
      // An address unknown to the server is first reported as missing, then discovered on the
      // network and listed.
      find("10.1.2.10");
      waitForMessage("10.1.2.10 was not found on the server.");
      waitForMessage("Found 1 device(s) with 10.1.2.10 on the network.");
      waitForList("[Design Studio]");
      // Found again, now on the server: the configuration keeps one entry for it.
      find("10.1.3.7");
      waitForList("[Reception Server]");
      find("10.1.2.10");
      waitForList("[Design Studio]");
      int entries = 0;
      for (ElementIterator it = discoveryAddresses().iterator(); it.hasNext();)
         if (it.next().getChild("address").stringValue().equals("10.1.2.10"))
            entries++;
      assertEquals(1, entries);
   }

   @Test
   public void unknownAddressWithoutPrivilegeIsNotDiscovered() throws Exception
   {
      _t = TestServer.start();
      // The guest has no DiscoveryUsingQuickFind privilege and no group.
      assertTrue(_t.connection.login("guest", "guest1"));
      open();
      find("10.1.2.10");
      waitForMessage("No devices found with address 10.1.2.10.");
      waitForList("[]");
      // A filtered device query on that address is empty, so nothing was discovered or added.
      assertEquals(0, ((ListElem)_t.conduit.callRule("GetFilteredDevices", new ListElem().add(
         new ListElem().add("getAddresses.*.ipAddress").add("10.1.2.10").add("CONTAINSIPADDRESS")))).getNumChildren());
   }

   @Test
   public void networkIsDiscoveredWithTheCommunityNamesSet() throws Exception
   {
      _t = TestServer.start();
      open();
      // The default community names ("public") don't reach the secure printer.
      find("10.1.2.*");
      // Only two of the three devices answer the default names.
      waitForMessage("Found 2 device(s) with 10.1.2.* on the network.");
      waitForList("[Design Studio, Engineering Plotter]");
      // The names set for quick find reach the running panel.
      String global = _t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      // Global persistent data holds the community names; the running panel picks up the new read
      // name without a restart, and then the third device answers.
      _t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("FindByAddressCommunityNames")
         .add(new MapElem().add("read", new StringElem("secret")).add("write", new StringElem("secret"))));
      waitFor(() -> _panel._find._readCommunityName.equals("secret"));
      find("10.1.2.*");
      waitForMessage("Found 3 device(s) with 10.1.2.* on the network.");
      waitForList("[Design Studio, Engineering Plotter, Secure Printer]");
   }

   /**
    * The next Discovery call with this verb is answered by the given rule instead of the
    * stand-in's; the stand-in's rule, given back, answers the calls after it.
    */
   Rule answerNext(String verb, Rule answer) throws Exception
   {
      // Keeps the current CallService rule, which answers every call that is not the chosen one
      // and is given back to the caller.
      Rule calls = _t.store.rule("CallService");
      _t.store.rule("CallService", (session, args) -> {
         // args holds the service name as child 0 and the verb as the first child of child 2; any
         // other call passes through unchanged.
         if (!args.getChild(0).stringValue().equals("Discovery") || !args.getChild(2).getChild(0).stringValue().equals(verb))
            return calls.call(session, args);
         // The original rule goes back before answering, so only the first matching call is
         // diverted and a caller can tell by identity that it happened.
         _t.store.rule("CallService", calls);
         return answer.call(session, args);
      });
      return calls;
   }

   @Test
   public void discoveryAfterAFailedOrAbandonedOneIsReported() throws Exception
   {
      _t = TestServer.start();
      open();
      // The server can't store the address: the discovery doesn't start, the address can be edited.
      answerNext("Set", (session, args) -> { throw new StandInException("not stored"); });
      find("10.1.2.10");
      // When the address cannot be stored the failure is reported and the address box enabled
      // again, so the next find works normally.
      waitForMessage("Discovery failed: 10.1.2.10");
      waitFor(() -> _panel._find._address.isEnabled());
      find("10.1.2.11");
      waitForMessage("Found 1 device(s) with 10.1.2.11 on the network.");
      // A discovery still running when quick find shuts down; started again, it reports anew.
      Rule calls = answerNext("run", (session, args) -> args.getChild(2).getChild(1).getChild("taskId"));
      find("10.1.3.7");
      // The rule is the original again once the diverted run call has been made.
      waitFor(() -> _t.store.rule("CallService") == calls);
      onEdt(() -> _panel._find.shutDown());
      _panel._find.initialize();
      find("10.1.2.10");
      waitForMessage("Found 1 device(s) with 10.1.2.10 on the network.");
   }

   @Test
   public void filterAndNamesChangeTheListOnTheSwingThreadOnly() throws Exception
   {
      _t = TestServer.start();
      String global = _t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      // Stores a "Printers" filter (category EQUAL Printer), so the filter combo offers two
      // entries.
      _t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("Filters").add(new ListElem().add(
         new MapElem().add("name", new StringElem("Printers")).add("settings", new ListElem().add("category").add("Printer").add("EQUAL")))));
      open();
      // Each change of the list, of its selection or of a device's name made off the Swing thread
      JList list = _panel._results._deviceList;
      List<String> offEdt = Collections.synchronizedList(new ArrayList<String>());
      // Records a device's name change only when it is fired off the Swing thread.
      PropertyChangeListener text = e -> { if (!SwingUtilities.isEventDispatchThread()) offEdt.add("name " + e.getNewValue()); };
      onEdt(() -> {
         // With a selection in place, list changes can also change the selection, which is watched
         // too.
         list.setSelectedIndex(0);
         list.addListSelectionListener(e -> { if (!SwingUtilities.isEventDispatchThread()) offEdt.add("selection"); });
         list.getModel().addListDataListener(new ListDataListener() {
            // Each added element is a component whose "text" property is then watched, so renames
            // are checked as well as list changes.
            public void intervalAdded(ListDataEvent e) {
               contentsChanged(e);
               ((JComponent)list.getModel().getElementAt(e.getIndex0())).addPropertyChangeListener("text", text);
            }
            public void intervalRemoved(ListDataEvent e) {
               contentsChanged(e);
            }
            public void contentsChanged(ListDataEvent e) {
               if (!SwingUtilities.isEventDispatchThread())
                  offEdt.add("list");
            }
         });
      });
      // The filter combo is found by its accessible name.
      JComboBox filters = TestServer.all(_panel, JComboBox.class).stream()
         .filter(c -> "FilterComboBox".equals(c.getAccessibleContext().getAccessibleName())).findFirst().get();
      waitFor(() -> filters.getItemCount() == 2);
      onEdt(() -> filters.setSelectedItem("Printers"));
      // The Printers filter drops Second Floor Server; index 0 brings back every device.
      waitForList("[Accounting Color, Lobby Printer, Mail Room, Warehouse Label]");
      onEdt(() -> filters.setSelectedIndex(0));
      waitForList("[Accounting Color, Lobby Printer, Mail Room, Second Floor Server, Warehouse Label]");
      assertEquals("[]", offEdt.toString());
   }

   @Test
   public void addressesAreRememberedNewestFirst() throws Exception
   {
      _t = TestServer.start();
      String user = _t.conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
      ListElem saved = new ListElem();
      // Twelve addresses, host1 to host12, are saved for the user, more than the pull-down holds.
      for (int i = 1; i <= 12; i++)
         saved.add("host" + i);
      _t.conduit.callMethod(user, "putData", new ListElem().add("MarkVision").add("FindByAddress").add(saved));
      open();
      // At most the pull-down size (10) is shown.
      assertEquals("host1 host10", entries(_panel._find));
      // The double dot is rejected, so Find stays disabled.
      type("bad..name");
      assertFalse(onEdt(() -> _panel._find._findButton.isEnabled()));
      find("host5");
      find("10.1.2.11");
      assertEquals("10.1.2.11 host9", entries(_panel._find));
      // After a restart the list comes back from the user's settings.
      waitFor(() -> _t.conduit.callMethod(user, "getData", new ListElem().add("MarkVision").add("FindByAddress")).getChild(1).stringValue().equals("host5"));
      onEdt(() -> { _panel.shutDown(); _frame.dispose(); return null; });
      open();
      assertEquals("10.1.2.11 host9", entries(_panel._find));
      assertEquals("host5", onEdt(() -> _panel._find._address.getItemAt(1)));
   }

   /** The first and last entry of the pull-down list, checked to hold at most the pull-down size. */
   String entries(FindByAddress find) throws Exception
   {
      return onEdt(() -> {
         DefaultComboBoxModel model = (DefaultComboBoxModel)find._address.getModel();
         // In both uses the model is full, so it must hold exactly _pulldownSize entries.
         assertEquals(find._pulldownSize, model.getSize());
         return model.getElementAt(0) + " " + model.getElementAt(model.getSize() - 1);
      });
   }
}
