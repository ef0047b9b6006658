/*
 * Builds a MarkVisionFrame without disabling the setup wizard and drives the wizard it opens: adds
 * a discovery address and finishes. It then waits until the found device shows both in the
 * server's folders and in the frame's device list. Components are found by a breadth-first search
 * with a predicate, by accessible name or button text. Finally it checks that
 * shouldShowSetupDialog turns false when the global DisableSetupDialog data is true, and for the
 * operator login.
 */
package com.dranotia.markvision;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.onEdt;
import static testsupport.TestServer.waitFor;
import static testsupport.TestServer.window;

import com.dranotia.clientui.MVWizard;

import core.ListElem;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Folders;
import testsupport.TestServer;

/** The setup wizard the main window opens at start. */
public class SetupWizardTest {
    @Test
    public void wizardShownWithPrivilegeAndFinishingDiscovers() throws Exception {
        TestServer t = TestServer.start();
        try {
            MarkVisionFrame frame = new MarkVisionFrame(t.connection, false);
            // The admin of a fresh server must be shown the wizard.
            assertTrue(frame._bShowSetupDialog);
            // The wizard counts as ready once its table has rows.
            waitFor(() -> window(MVWizard.class) != null && ((JTable) find(window(MVWizard.class), c -> c instanceof JTable)).getRowCount() > 0);
            MVWizard wizard = onEdt(() -> window(MVWizard.class));
            onEdt(() -> {
                ((JTextField) find(wizard, c -> named(c, "DiscoveryAddress"))).setText("10.1.3.7");
                button(wizard, "Add").doClick();
                button(wizard, "Finish").doClick();
                return null;
            });
            // The printer at that address is found and shows in the device list.
            waitFor(() -> {
                for (Folders.Device d : Folders.of(t.store).devices())
                    if (d.data().getChild("getName").stringValue().equals("Reception Server"))
                        return true;
                return false;
            });
            waitFor(() -> {
                ListModel model = ((JList) find(frame, c -> named(c, "DeviceList"))).getModel();
                for (int i = 0; i < model.getSize(); i++)
                    if (model.getElementAt(i).toString().equals("Reception Server"))
                        return true;
                return false;
            });
            // The Discovery service's Configure Get reply must include the address added in the
            // wizard.
            assertTrue(t.conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")))
                .toString().contains("10.1.3.7"));

            // Not shown when the global setting disables it, nor for a user whose first group lacks the privilege.
            String global = t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // DisableSetupDialog true in the global MarkVision data turns the wizard off. It is
            // set back to false so the next check depends only on the user.
            t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(true));
            assertFalse(frame.shouldShowSetupDialog());
            t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(false));
            // Logging the frame's shared connection in as operator changes the user that
            // shouldShowSetupDialog checks.
            assertTrue(t.connection.login("operator", "operator1"));
            assertFalse(frame.shouldShowSetupDialog());
            SwingUtilities.invokeAndWait(frame::dispose);
        } finally {
            t.close();
        }
    }

    /**
     * Matches the accessible name, not getName; a component without an accessible context never
     * matches.
     */
    static boolean named(Component c, String name) {
        return c.getAccessibleContext() != null && name.equals(c.getAccessibleContext().getAccessibleName());
    }

    static AbstractButton button(Container c, String text) {
        return (AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()));
    }

    /**
     * Breadth-first, with the list as a queue and the root tested first, so the shallowest match
     * wins; null when none matches.
     */
    static Component find(Container root, Predicate<Component> test) {
        List<Component> todo = new ArrayList<Component>();
        todo.add(root);
        while (!todo.isEmpty()) {
            Component c = todo.remove(0);
            if (test.test(c))
                return c;
            if (c instanceof Container)
                for (Component child : ((Container) c).getComponents())
                    todo.add(child);
        }
        return null;
    }
}
